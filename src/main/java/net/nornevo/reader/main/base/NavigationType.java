/*
 * Maps the two navigation tab codes to their RefreshableListFragment classes and labels: 0 is a
 * MainNavigationFragment labelled "FreeComic", and 1 is an AnimationNavigationFragment labelled
 * "Animation". The switches match int literals, not the constants, so codes and cases must be kept
 * equal by hand. Any other code, Others' -1 included, throws IllegalArgumentException.
 */
package net.nornevo.reader.main.base;

import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.navigations.AnimationNavigationFragment;
import net.nornevo.reader.main.navigations.MainNavigationFragment;

public enum NavigationType {
    
    FREECOMIC(0, "FreeComic"),
    ANIMATION(1,"Animation"),
    
    Others(-1, "others");
    
    int code;
    String label;
    
    private NavigationType(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    public static RefreshableListFragment createFragment(int type){
        switch (type) {
        case 0:
            return new MainNavigationFragment();
        case 1:
        	return new AnimationNavigationFragment();
        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }
            
    }
    
    /**
     * Restores by the saved pageId through each class's own restoreFragment. state must be
     * non-null, because pageId is read first.
     */
    public static RefreshableListFragment restoreFragment(MainActivity.ComicSavedState state) {

        switch (state.pageId) {
        case 0:
            return MainNavigationFragment.restoreFragment(state);
        case 1:
        	return AnimationNavigationFragment.restoreFragment(state);
        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }

    }
    
    
    public static String labelOf(int type){
        switch (type) {
        case 0:
            return FREECOMIC.getLabel();
        case 1:
        	return ANIMATION.getLabel();

        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}
