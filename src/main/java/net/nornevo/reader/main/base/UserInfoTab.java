/*
 * Maps the three tab codes of the user information screen to their page classes and labels: codes
 * 0 and 1 both build a UserNoOpenFragment, and code 2 builds a UserInfoCommentsFragment. The
 * switches use int literals, so each constant's code and its case must match. Any other code
 * throws IllegalArgumentException.
 */
package net.nornevo.reader.main.base;

import net.nornevo.reader.account.userinfo.UserInfoCommentsFragment;
import net.nornevo.reader.account.userinfo.UserNoOpenFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.navigations.comicdetails.ComicDetailsPage;

public enum UserInfoTab {
    
    UserViews(0, "UserViews"),
    UserFavorites(1, "UserFavorites"),
    UserComments(2, "UserComments");
    
    int code;
    String label;
    
    private UserInfoTab(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    public static ComicDetailsPage createTab(int type){
        switch (type) {
        case 0:
            return new UserNoOpenFragment();
        case 1:
            return new UserNoOpenFragment();
        case 2:
            return new UserInfoCommentsFragment();
        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }
            
    }
    
    /**
     * Restores a tab by pageId through the class's static create, passing the same second
     * argument, 2, in all three cases. state must be non-null.
     */
    public static ComicDetailsPage restoreTab(MainActivity.ComicSavedState state) {
    	
    	switch (state.pageId) {
        case 0:
            return UserNoOpenFragment.create(state, 2);
        case 1:
            return UserNoOpenFragment.create(state, 2);
        case 2:
            return UserInfoCommentsFragment.create(state, 2);

        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }

    }
    
    
    /**
     * Labels equal the constant names here; for example, labelOf(2) is "UserComments".
     */
    public static String labelOf(int type){
        switch (type) {
        case 0:
            return UserViews.getLabel();
        case 1:
        	return UserFavorites.getLabel();
        case 2:
        	return UserComments.getLabel();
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
