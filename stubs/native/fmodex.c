/* Empty stand-in for the audio engine library, only so that System.loadLibrary("fmodex") succeeds. */
typedef int fmodex_placeholder;
