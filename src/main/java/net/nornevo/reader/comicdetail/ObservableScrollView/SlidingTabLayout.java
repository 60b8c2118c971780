package net.nornevo.reader.comicdetail.ObservableScrollView;

/**
 * Holder of the colour hook that TabIndicatorStrip uses for its indicator.
 */
public class SlidingTabLayout {

    /**
     * Gives the indicator colour of the tab at a position.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }
}
