/*
 * libplayer: a stand-in for the native audio engine and the audio output device.
 * It sends no sound out, but keeps real per-deck state (decks 0..3) computed from
 * 16-bit PCM WAV files: length and rate, a position that advances with the clock
 * while playing, loops, frequency and freeze, levels, waveform frames and an
 * incremental onset/autocorrelation tempo analysis stepped by update().
 * All calls are expected from one Java thread, so there is no locking.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <math.h>
#include <stdbool.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define NDECKS 4
#define NBANDS 3
#define NDSP 4
#define NPARAM 4
#define RMS_WINDOW 1024
#define SLICE_SECONDS 30

/* Song states: these mirror the constants of com.evmevio.db.Song. */
enum {
    STATE_NONE = 0, STATE_LOADING = 1, STATE_LOADED = 2,
    STATE_ANALYZING = 3, STATE_ANALYZED = 4, STATE_ERROR = 5
};

/* Everything that belongs to the loaded song; replaced as a whole by a load. */
typedef struct {
    int16_t *pcm;           /* mono mix of the channels; NULL = no song */
    int64_t frames;
    int rate;
    char *name;
    int key;
    int mode;               /* load mode from the preferences: mode 1 also measures the bpm */
    bool viz;
    int state, progress;
    bool want_bpm;
    float *env;             /* onset-strength envelope while analysing */
    int64_t env_n, env_done;
    int hop;
    double env_prev;
    double bpm, custom_bpm, beat_offset;
    double pos;             /* frames */
    bool playing, paused;
    float freq, saved_freq;
    bool frozen;
    int64_t loop_start, loop_end;   /* frames */
    bool loop_active;               /* false when the loop is the whole song */
} Track;

/* A deck: its song plus the settings that survive a load (volume, EQ, DSPs). */
typedef struct {
    Track t;
    double stamp;           /* CLOCK_MONOTONIC seconds of the last advance */
    float volume;
    float eq[NBANDS];
    bool eq_kill[NBANDS];
    bool dsp_on[NDSP];
    float dsp[NDSP][NPARAM];
} Deck;

static Deck g_decks[NDECKS];
static bool g_ready;        /* deck defaults set */
static bool g_init;         /* init() called */
static float g_xfade = 0.5f;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_evmevio_FmodWrapper_##name

static double now_s(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (double)ts.tv_sec + ts.tv_nsec * 1e-9;
}

static void free_track(Track *t)
{
    free(t->pcm);
    free(t->name);
    free(t->env);
    memset(t, 0, sizeof *t);
}

static void reset_deck(Deck *d)
{
    free_track(&d->t);
    memset(d, 0, sizeof *d);
    d->volume = 1.0f;
    d->stamp = now_s();
}

static void ensure_ready(void)
{
    if (g_ready) return;
    for (int i = 0; i < NDECKS; i++) reset_deck(&g_decks[i]);
    g_ready = true;
}

/* Brings the position up to now; the stamp is refreshed even when not playing. */
static void advance(Deck *d)
{
    double n = now_s(), dt = n - d->stamp;
    Track *t = &d->t;
    d->stamp = n;
    if (!t->pcm || !t->playing || t->paused) return;
    double prev = t->pos;
    t->pos += dt * t->freq;
    if (t->pos < 0) t->pos = 0;
    if (t->loop_active && prev < t->loop_end && t->pos >= t->loop_end) {
        double len = (double)(t->loop_end - t->loop_start);
        t->pos = t->loop_start + fmod(t->pos - t->loop_end, len);
    } else if (t->pos >= t->frames) {
        t->playing = t->paused = false;
        t->pos = (double)t->frames;
    }
}

static Deck *deck(jint id)
{
    if (id < 0 || id >= NDECKS) return NULL;
    ensure_ready();
    advance(&g_decks[id]);
    return &g_decks[id];
}

/* The deck's song, or NULL when the id is invalid or no song is loaded. */
static Track *song(jint id)
{
    Deck *d = deck(id);
    return d && d->t.pcm ? &d->t : NULL;
}

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }
static int64_t ms_to_frames(const Track *t, int64_t ms) { return ms * t->rate / 1000; }
static jint frames_to_ms(const Track *t, double f) { return (jint)(f * 1000.0 / t->rate); }
static double beat_len(const Track *t, double bpm) { return 60.0 * t->rate / bpm; }
static double eff_bpm(const Track *t) { return t->custom_bpm > 0 ? t->custom_bpm : t->bpm; }

/* ---------------------------------------------------------------- WAV reading */

static uint32_t le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24; }
static uint16_t le16(const unsigned char *p) { return (uint16_t)(p[0] | p[1] << 8); }

/* RIFF/WAVE, PCM format 1, 16 bits, 1 or 2 channels: returns the mono mix. */
static bool read_wav(const char *path, int16_t **out, int64_t *frames, int *rate)
{
    FILE *f = fopen(path, "rb");
    if (!f) return false;
    unsigned char h[16];
    unsigned char buf[8192];
    bool ok = false, have_fmt = false;
    int ch = 0;
    long data_off = -1, fsize;
    uint32_t data_size = 0;
    int16_t *pcm = NULL;

    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) goto done;
    while (fread(h, 1, 8, f) == 8) {
        uint32_t sz = le32(h + 4);
        long skip = (long)sz + (sz & 1);        /* chunks are padded to even sizes */
        if (!memcmp(h, "fmt ", 4)) {
            if (sz < 16 || fread(h, 1, 16, f) != 16) goto done;
            uint32_t r = le32(h + 4);
            ch = le16(h + 2);
            if (le16(h) != 1 || le16(h + 14) != 16 || (ch != 1 && ch != 2) || r == 0 || r > 1000000) goto done;
            *rate = (int)r;
            have_fmt = true;
            skip -= 16;
        } else if (!memcmp(h, "data", 4)) {
            data_off = ftell(f);
            data_size = sz;
            if (have_fmt) break;
        }
        if (fseek(f, skip, SEEK_CUR)) break;
    }
    if (!have_fmt || data_off < 0 || fseek(f, 0, SEEK_END) || (fsize = ftell(f)) < 0) goto done;
    if ((int64_t)data_size > fsize - data_off) data_size = (uint32_t)(fsize - data_off);
    int64_t n = data_size / (2 * ch), got = 0;
    if (n <= 0 || fseek(f, data_off, SEEK_SET) || !(pcm = malloc((size_t)n * sizeof *pcm))) goto done;
    while (got < n) {
        size_t want = sizeof buf / (2 * ch);
        if ((int64_t)want > n - got) want = (size_t)(n - got);
        size_t r = fread(buf, 2 * ch, want, f);
        for (size_t i = 0; i < r; i++) {
            const unsigned char *p = buf + i * 2 * ch;
            int s = (int16_t)le16(p);
            if (ch == 2) s = (s + (int16_t)le16(p + 2)) / 2;
            pcm[got + i] = (int16_t)s;
        }
        got += r;
        if (r < want) break;
    }
    if (got > 0) {
        *out = pcm;
        *frames = got;
        pcm = NULL;
        ok = true;
    }
done:
    free(pcm);
    fclose(f);
    return ok;
}

/* ---------------------------------------------------------------- analysis */

/* Mean product of x[k] and x[k + lag] (linear interpolation for fractional lags). */
static double autocorr(const float *x, int64_t n, double lag)
{
    int64_t i0 = (int64_t)lag, m = n - i0 - 1;
    double f = lag - i0, s = 0;
    if (m <= 0) return 0;
    for (int64_t k = 0; k < m; k++) s += x[k] * (x[k + i0] * (1 - f) + x[k + i0 + 1] * f);
    return s / m;
}

/* Folds the envelope modulo period p into b bins; returns the sum of squared bins. */
static double fold(const float *e, int64_t n, double p, int b, double *bins)
{
    double w = p / b, s = 0;
    memset(bins, 0, b * sizeof *bins);
    for (int64_t k = 0; k < n; k++) {
        if (e[k] == 0) continue;
        double t = fmod((double)k, p) / w;
        int i = (int)t;
        double f = t - i;
        bins[i % b] += e[k] * (1 - f);
        bins[(i + 1) % b] += e[k] * f;
    }
    for (int i = 0; i < b; i++) s += bins[i] * bins[i];
    return s;
}

/* Tempo (70..180 bpm) and beat offset from the onset envelope; leaves bpm 0 if none is found. */
static void estimate_tempo(Track *t)
{
    const float *e = t->env;
    int64_t n = t->env_n;
    double h = t->hop;
    double lmin = 60.0 * t->rate / (180 * h), lmax = 60.0 * t->rate / (70 * h);
    if (n < (int64_t)(2 * lmax) + 2) return;

    /* coarse: autocorrelation of the mean-removed envelope over fractional lags */
    float *x = malloc((size_t)n * sizeof *x);
    if (!x) return;
    double mean = 0, best = 0, lag = 0;
    for (int64_t k = 0; k < n; k++) mean += e[k];
    mean /= n;
    for (int64_t k = 0; k < n; k++) x[k] = (float)(e[k] - mean);
    for (double l = lmin; l <= lmax; l += 0.25) {
        double s = autocorr(x, n, l);
        if (s > best) { best = s; lag = l; }
    }
    /* a multiple of the true period scores as well as the period: prefer the half lag */
    if (lag > 0 && lag / 2 - 1 >= lmin) {
        double hb = 0, hl = 0;
        for (double l = lag / 2 - 1; l <= lag / 2 + 1; l += 0.125) {
            double s = autocorr(x, n, l);
            if (s > hb) { hb = s; hl = l; }
        }
        if (hb >= 0.7 * best) lag = hl;
    }
    free(x);
    if (lag <= 0) return;

    /* fine: period that concentrates the folded onsets most, then the phase of the peak */
    int b = (int)lag;
    double *bins = malloc((b + 1) * sizeof *bins);
    if (!bins) return;
    double p = lag, c;
    best = -1;
    for (double q = lag - 1.5; q <= lag + 1.5; q += 0.02) {
        double s = fold(e, n, q, b, bins);
        if (s > best) { best = s; p = q; }
    }
    c = p;
    for (double q = c - 0.03; q <= c + 0.03; q += 0.001) {
        double s = fold(e, n, q, b, bins);
        if (s > best) { best = s; p = q; }
    }
    fold(e, n, p, b, bins);
    int im = 0;
    for (int i = 1; i < b; i++) if (bins[i] > bins[im]) im = i;
    double y0 = bins[(im + b - 1) % b], y1 = bins[im], y2 = bins[(im + 1) % b];
    double den = y0 - 2 * y1 + y2, d = den < 0 ? 0.5 * (y0 - y2) / den : 0;
    free(bins);

    double beat = p * h;                        /* frames */
    t->bpm = 60.0 * t->rate / beat;
    t->beat_offset = fmod((im + d) * (p / b) * h + beat, beat);
}

/* Processes the next ~30 s of the song into the onset envelope; finishes the analysis at the end. */
static void analyze_step(Track *t)
{
    int64_t slice = ((int64_t)SLICE_SECONDS * t->rate + t->hop - 1) / t->hop;   /* >= 1 hop */
    int64_t end = t->env_done + slice;
    if (end > t->env_n) end = t->env_n;
    for (int64_t k = t->env_done; k < end; k++) {
        int64_t a = k * t->hop, z = a + t->hop;
        if (z > t->frames) z = t->frames;
        double en = 0;
        for (int64_t i = a; i < z; i++) {
            double s = t->pcm[i] / 32768.0;
            en += s * s;
        }
        double v = log10(en / (double)(z - a) + 1e-7);  /* log energy, floor about -70 dB */
        t->env[k] = (float)(v > t->env_prev ? v - t->env_prev : 0);
        t->env_prev = v;
    }
    t->env_done = end;
    t->progress = (int)(end * 100 / t->env_n);
    if (end < t->env_n) {
        if (t->progress > 99) t->progress = 99;
        return;
    }
    if (t->want_bpm) estimate_tempo(t);
    free(t->env);
    t->env = NULL;
    t->state = STATE_ANALYZED;
    t->progress = 100;
}

/* ---------------------------------------------------------------- lifecycle */

FN(jboolean, init)(JNIEnv *env, jclass cls, jint buffersize, jstring dirpath)
{
    if (buffersize <= 0) return JNI_FALSE;
    ensure_ready();
    g_init = true;
    return JNI_TRUE;
}

FN(jboolean, initialized)(JNIEnv *env, jclass cls) { return g_init ? JNI_TRUE : JNI_FALSE; }

FN(void, end)(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < NDECKS; i++) reset_deck(&g_decks[i]);
    g_ready = true;
    g_init = false;
    g_xfade = 0.5f;
}

FN(void, update)(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < NDECKS; i++) {
        Track *t = song(i);
        if (t && t->state == STATE_ANALYZING) analyze_step(t);
    }
}

/* Short JNI name: the Java overload of the same name is not native. */
FN(jboolean, loadTrackToPlayer)(JNIEnv *env, jclass cls, jint id, jstring jpath, jint key, jint mode,
                                jboolean freq, jboolean bpm, jboolean viz)
{
    Deck *d = deck(id);
    if (!d || !jpath) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (!path) return JNI_FALSE;
    Track nt;
    memset(&nt, 0, sizeof nt);
    bool ok = read_wav(path, &nt.pcm, &nt.frames, &nt.rate);
    if (ok) {
        const char *slash = strrchr(path, '/');
        ok = (nt.name = strdup(slash ? slash + 1 : path)) != NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    bpm = bpm || mode == 1;
    if (ok && (freq || bpm)) {
        nt.hop = nt.rate / 200 > 0 ? nt.rate / 200 : 1;        /* ~5 ms */
        nt.env_n = (nt.frames + nt.hop - 1) / nt.hop;
        nt.env_prev = -7;
        nt.want_bpm = bpm;
        nt.state = STATE_ANALYZING;
        ok = (nt.env = calloc((size_t)nt.env_n, sizeof *nt.env)) != NULL;
    } else {
        nt.state = STATE_LOADED;
        nt.progress = 100;
    }
    if (!ok) {
        free_track(&nt);
        return JNI_FALSE;                       /* the deck keeps its earlier song */
    }
    nt.key = key;
    nt.mode = mode;
    nt.viz = viz;
    nt.freq = (float)nt.rate;
    nt.loop_end = nt.frames;
    free_track(&d->t);
    d->t = nt;
    d->stamp = now_s();
    return JNI_TRUE;
}

/* The stand-in keeps no separate track cache, so there is nothing to clean. */
FN(void, cleanTrackCache)(JNIEnv *env, jclass cls, jint id) { (void)id; }

/* ---------------------------------------------------------------- song info */

FN(jint, getSongState)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? t->state : STATE_NONE; }
FN(jint, getTrackAnalyzeProgress)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? t->progress : 0; }
FN(jboolean, isSoundSet)(JNIEnv *env, jclass cls, jint id) { return song(id) ? JNI_TRUE : JNI_FALSE; }
FN(jint, getSongLength)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? frames_to_ms(t, (double)t->frames) : 0; }
FN(jint, getSongLengthPcm)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? (jint)t->frames : 0; }
FN(jfloat, getSongDefaultFrequency)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? (jfloat)t->rate : 0; }

FN(jstring, getSongName)(JNIEnv *env, jclass cls, jint id)
{
    Track *t = song(id);
    return t ? (*env)->NewStringUTF(env, t->name) : NULL;
}

FN(jdouble, getSongBpm)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? eff_bpm(t) : 0; }
FN(jfloat, getSongBpmDbf)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? (jfloat)t->bpm : 0; }
FN(void, setSongCustomBpm)(JNIEnv *env, jclass cls, jint id, jdouble bpm) { Track *t = song(id); if (t) t->custom_bpm = bpm; }
FN(jdouble, getSongBeatOffset)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? t->beat_offset : 0; }
FN(void, setSongBeatOffset)(JNIEnv *env, jclass cls, jint id, jfloat off) { Track *t = song(id); if (t) t->beat_offset = off; }

FN(void, setSongBeatOffsetToCurrent)(JNIEnv *env, jclass cls, jint id)
{
    Track *t = song(id);
    if (!t) return;
    double bpm = eff_bpm(t);
    t->beat_offset = bpm > 0 ? fmod(t->pos, beat_len(t, bpm)) : t->pos;
}

/* ---------------------------------------------------------------- transport */

FN(void, play)(JNIEnv *env, jclass cls, jint id)
{
    Track *t = song(id);
    if (!t) return;
    if (t->pos >= t->frames) t->pos = 0;
    t->playing = true;
    t->paused = false;
}

FN(void, pause)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); if (t && t->playing) t->paused = true; }

FN(void, stop)(JNIEnv *env, jclass cls, jint id)
{
    Track *t = song(id);
    if (!t) return;
    t->playing = t->paused = false;
    t->pos = 0;
}

FN(jboolean, isPlaying)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t && t->playing ? JNI_TRUE : JNI_FALSE; }
FN(jboolean, isPaused)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t && t->paused ? JNI_TRUE : JNI_FALSE; }

FN(jint, getPosition)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? frames_to_ms(t, t->pos) : 0; }
FN(jint, getPositionPcm)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? (jint)t->pos : 0; }

FN(void, setPosition)(JNIEnv *env, jclass cls, jint id, jint ms)
{
    Track *t = song(id);
    if (t) t->pos = clampd((double)ms_to_frames(t, ms), 0, (double)t->frames);
}

FN(void, setPositionPcm)(JNIEnv *env, jclass cls, jint id, jint pcm)
{
    Track *t = song(id);
    if (t) t->pos = clampd(pcm, 0, (double)t->frames);
}

FN(void, setLoop)(JNIEnv *env, jclass cls, jint id, jint startms, jint endms)
{
    Track *t = song(id);
    if (!t) return;
    int64_t len_ms = t->frames * 1000 / t->rate;
    int64_t s = (int64_t)clampd((double)ms_to_frames(t, startms), 0, (double)t->frames);
    int64_t e = (int64_t)clampd((double)ms_to_frames(t, endms), 0, (double)t->frames);
    /* compared in ms: (0, length_ms - 1) is how the app removes a loop */
    bool whole = startms <= 0 && endms >= len_ms - 1;
    if (whole || e <= s) {
        t->loop_start = 0;
        t->loop_end = t->frames;
        t->loop_active = false;
        return;
    }
    t->loop_start = s;
    t->loop_end = e;
    t->loop_active = true;
    if (t->pos >= e) t->pos = (double)s;
}

FN(jint, getStartLoop)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? frames_to_ms(t, (double)t->loop_start) : 0; }

FN(void, setFrequency)(JNIEnv *env, jclass cls, jint id, jfloat f)
{
    Track *t = song(id);
    if (!t) return;
    t->freq = f;
    t->frozen = false;
}

FN(jfloat, getCurrentFrequency)(JNIEnv *env, jclass cls, jint id) { Track *t = song(id); return t ? t->freq : 0; }

FN(void, playerToogleFreeze)(JNIEnv *env, jclass cls, jint id)
{
    Track *t = song(id);
    if (!t) return;
    if (!t->frozen) {
        t->saved_freq = t->freq;
        t->freq = 0;
        t->frozen = true;
    } else {
        t->freq = t->saved_freq;
        t->frozen = false;
    }
}

/* Matches deck id to the other deck (0 -> 1, others -> 0): tempo, then beat phase. */
FN(void, sync)(JNIEnv *env, jclass cls, jint id)
{
    Track *t = song(id), *o = song(id == 0 ? 1 : 0);
    if (!t || !o) return;
    double bt = eff_bpm(t), bo = eff_bpm(o);
    if (bt <= 0 || bo <= 0) return;
    t->freq = (float)(t->rate * (bo * o->freq / o->rate) / bt);
    t->frozen = false;
    double lt = beat_len(t, bt), lo = beat_len(o, bo);
    double pt = (t->pos - t->beat_offset) / lt, po = (o->pos - o->beat_offset) / lo;
    pt -= floor(pt);
    po -= floor(po);
    double dph = po - pt;
    dph -= floor(dph + 0.5);                    /* into [-0.5, 0.5) */
    t->pos = clampd(t->pos + dph * lt, 0, (double)t->frames);
}

/* ---------------------------------------------------------------- levels and settings */

FN(jfloat, getPlayerRms)(JNIEnv *env, jclass cls, jint id)
{
    Deck *d = deck(id);
    Track *t = d ? &d->t : NULL;
    if (!t || !t->pcm || !t->playing || t->paused) return 0;
    int64_t a = (int64_t)t->pos, z = a + RMS_WINDOW;
    if (z > t->frames) z = t->frames;
    if (z <= a) return 0;
    double s2 = 0;
    for (int64_t i = a; i < z; i++) {
        double s = t->pcm[i] / 32768.0;
        s2 += s * s;
    }
    return (jfloat)clampd(sqrt(s2 / (double)(z - a)) * d->volume, 0, 1);
}

FN(jfloat, getPlayerDecibels)(JNIEnv *env, jclass cls, jint id)
{
    double r = Java_com_evmevio_FmodWrapper_getPlayerRms(env, cls, id);
    double db = r > 0 ? 20 * log10(r) : -96;
    return (jfloat)(db < -96 ? -96 : db);
}

FN(void, setVolume)(JNIEnv *env, jclass cls, jint id, jfloat v) { Deck *d = deck(id); if (d) d->volume = v; }
FN(jfloat, getVolume)(JNIEnv *env, jclass cls, jint id) { Deck *d = deck(id); return d ? d->volume : 0; }
FN(void, setCrossfader)(JNIEnv *env, jclass cls, jfloat v) { g_xfade = (float)clampd(v, 0, 1); }
FN(jfloat, getCrossfader)(JNIEnv *env, jclass cls) { return g_xfade; }

static bool band_ok(jint b) { return b >= 0 && b < NBANDS; }
static bool dsp_ok(jint x) { return x >= 0 && x < NDSP; }

FN(void, setPlayerEqGain)(JNIEnv *env, jclass cls, jint id, jint band, jfloat db)
{
    Deck *d = deck(id);
    if (d && band_ok(band)) d->eq[band] = db;
}
FN(jfloat, getPlayerEqGain)(JNIEnv *env, jclass cls, jint id, jint band)
{
    Deck *d = deck(id);
    return d && band_ok(band) ? d->eq[band] : 0;
}
FN(void, tooglePlayerEqKill)(JNIEnv *env, jclass cls, jint id, jint band)
{
    Deck *d = deck(id);
    if (d && band_ok(band)) d->eq_kill[band] = !d->eq_kill[band];
}
FN(jboolean, isPlayerEqKilled)(JNIEnv *env, jclass cls, jint id, jint band)
{
    Deck *d = deck(id);
    return d && band_ok(band) && d->eq_kill[band] ? JNI_TRUE : JNI_FALSE;
}

FN(void, toggleDsp)(JNIEnv *env, jclass cls, jint id, jint dsp)
{
    Deck *d = deck(id);
    if (d && dsp_ok(dsp)) d->dsp_on[dsp] = !d->dsp_on[dsp];
}
FN(jboolean, isActiveDsp)(JNIEnv *env, jclass cls, jint id, jint dsp)
{
    Deck *d = deck(id);
    return d && dsp_ok(dsp) && d->dsp_on[dsp] ? JNI_TRUE : JNI_FALSE;
}
FN(void, setDspParam)(JNIEnv *env, jclass cls, jint id, jint dsp, jint param, jfloat v)
{
    Deck *d = deck(id);
    if (d && dsp_ok(dsp) && param >= 0 && param < NPARAM) d->dsp[dsp][param] = v;
}
FN(jfloat, getDspParam)(JNIEnv *env, jclass cls, jint id, jint dsp, jint param)
{
    Deck *d = deck(id);
    return d && dsp_ok(dsp) && param >= 0 && param < NPARAM ? d->dsp[dsp][param] : 0;
}

/* ---------------------------------------------------------------- waveform */

/* Frame i covers [start + i*count/w, start + (i+1)*count/w): peak |sample| and a colour from its
 * zero-crossing rate (low red, mid green/yellow, high blue). Frames wholly outside the song: 0, 0. */
FN(jobject, getTrackWaveform)(JNIEnv *env, jclass cls, jint id, jint w, jint start, jint count)
{
    Track *t = song(id);
    if (!t || !t->viz || w <= 0) return NULL;
    jint *vals = calloc((size_t)w, sizeof *vals), *cols = calloc((size_t)w, sizeof *cols);
    jobject res = NULL;
    if (!vals || !cols) goto out;
    for (int64_t i = 0; i < w; i++) {
        int64_t a = start + i * count / w, z = start + (i + 1) * count / w;
        if (z <= a) z = a + 1;
        if (z <= 0 || a >= t->frames) continue;
        if (a < 0) a = 0;
        if (z > t->frames) z = t->frames;
        int peak = 0, zc = 0;
        for (int64_t k = a; k < z; k++) {
            int s = t->pcm[k], m = s < 0 ? -s : s;
            if (m > peak) peak = m;
            if (k > a && (s < 0) != (t->pcm[k - 1] < 0)) zc++;
        }
        double zcr = z - a > 1 ? (double)zc / (double)(z - a - 1) : 0;
        double u = clampd(zcr * 8, 0, 1);
        uint32_t r = (uint32_t)(255 * (1 - u)), b = (uint32_t)(255 * u), g = 128;
        vals[i] = peak > 32767 ? 32767 : peak;
        cols[i] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
    }
    jclass wc = (*env)->FindClass(env, "com/evmevio/WaveformChunk");
    if (!wc) goto out;
    jmethodID ctor = (*env)->GetMethodID(env, wc, "<init>", "(II[I[I)V");
    jintArray jv = (*env)->NewIntArray(env, w), jc = (*env)->NewIntArray(env, w);
    if (ctor && jv && jc) {
        (*env)->SetIntArrayRegion(env, jv, 0, w, vals);
        (*env)->SetIntArrayRegion(env, jc, 0, w, cols);
        res = (*env)->NewObject(env, wc, ctor, start, count, jv, jc);
    }
out:
    free(vals);
    free(cols);
    return res;
}
