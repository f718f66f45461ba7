package com.evmevio.db;

/** The waveform data kept for a song; WaveformView names it, nothing fills it yet. */
public class VisualizationCollection {
}
