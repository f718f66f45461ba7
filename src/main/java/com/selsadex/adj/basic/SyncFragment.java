package com.selsadex.adj.basic;

/** The sync tab of a deck: its VisualizationFragment. */
public class SyncFragment extends VisualizationFragment {
}
