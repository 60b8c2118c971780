/*
 * Defines the three comic-details tabs, Description, Resources and Comments, at positions 0 to 2.
 * Its static methods map a position to a tab label or to a new page fragment. Restoring a saved
 * page goes through ComicDetailsPage.create for each of the three ids. Any position or page id
 * outside 0 to 2 throws IllegalArgumentException.
 */
package net.nornevo.reader.main.base;

import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.navigations.comicdetails.CommentsComicDetailsFragment;
import net.nornevo.reader.main.navigations.comicdetails.ComicDetailsPage;
import net.nornevo.reader.main.navigations.comicdetails.DescriptionComicDetailsFragment;
import net.nornevo.reader.main.navigations.comicdetails.ResourcesComicDetailsFragment;

public enum ComicDetailsTabAlt {
    Description(0, "Description"), Resources(1, "Resources"), Comments(2, "Comments");
    String label;
    int code;

    /**
     * code equals the position the static methods accept for that tab; for example, Comments is 2.
     */
    private ComicDetailsTabAlt(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public static ComicDetailsPage createFragment(int pos) {
        switch (pos) {

            case 0:
                return new DescriptionComicDetailsFragment();
            case 1:
                return new ResourcesComicDetailsFragment();
            case 2:
                return new CommentsComicDetailsFragment();

            default:
                throw new IllegalArgumentException("Can't find this fragment");
        }
    }

    public static ComicDetailsPage restoreFragment(MainActivity.ComicSavedState pageSavedState) {

        // All three ids take the same path; the switch only rejects ids outside 0 to 2.
        switch (pageSavedState.pageId) {

            case 0:
                return ComicDetailsPage.create(pageSavedState);
            case 1:
                return ComicDetailsPage.create(pageSavedState);
            case 2:
                return ComicDetailsPage.create(pageSavedState);
            default:
                throw new IllegalArgumentException("Can't find this fragment");
        }
    }

    public static String labelOf(int position) {
        switch (position) {
            case 0:
                return Description.getLabel();
            case 1:
                return Resources.getLabel();
            case 2:
                return Comments.getLabel();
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
