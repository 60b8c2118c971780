/*
 * Registers every page the main screen can show under a fixed integer code, and turns a code into
 * a new SavedFragment, a restored one, or a label. createFragment, restoreFragment and labelOf
 * each switch on int literals rather than on the constants. Adding a page therefore takes a
 * constant plus a case with the same number in all three. Codes are not contiguous.
 * SavedFragment.restoreFragment builds its page through createFragment here.
 */
package net.nornevo.reader.main.base;

import net.nornevo.reader.account.ForgetPasswordFragment;
import net.nornevo.reader.account.GenderEditFragment;
import net.nornevo.reader.account.ModifyPasswordFragment;
import net.nornevo.reader.account.MyCloudCenterFragment;
import net.nornevo.reader.account.MyCommentsFragment;
import net.nornevo.reader.account.NicknameEditFragment;
import net.nornevo.reader.account.ProtocolFragment;
import net.nornevo.reader.account.RegisterFragment;
import net.nornevo.reader.account.SignatureEditFragment;
import net.nornevo.reader.account.UserInformationFragment;
import net.nornevo.reader.account.userinfo.UserDetailsFragment;
import net.nornevo.reader.bookshelf.DoneEpListFragment;
import net.nornevo.reader.bookshelf.DownloadDetailFragment;
import net.nornevo.reader.comicdetail.NetBookInfoFragment;
import net.nornevo.reader.EpisodeListFragment;
import net.nornevo.reader.OnlineSearchFragment;
import net.nornevo.reader.SearchFragment;
import net.nornevo.reader.SearchFragment2;
import net.nornevo.reader.main.DownloadFragment;
import net.nornevo.reader.main.FavoritePageFragment;
import net.nornevo.reader.main.HistoryFragment;
import net.nornevo.reader.main.LoginFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.MyComicFragment;
import net.nornevo.reader.main.PersonCenterFragment;
import net.nornevo.reader.main.SettingsFragment;
import net.nornevo.reader.main.animation.AnimationDetailFragment2;
import net.nornevo.reader.main.more.AnimationListFragment;
import net.nornevo.reader.main.more.AnimationRankFragment;
import net.nornevo.reader.main.more.CategoryListFragment;
import net.nornevo.reader.main.more.ComingWeekFragment;
import net.nornevo.reader.main.more.HotLatestListFragment;
import net.nornevo.reader.main.navigations.comicdetails.CommentRepliesFragment;
import net.nornevo.reader.main.navigations.comicdetails.SendCommentFragment;
import net.nornevo.reader.pwd.PasscodeChangeFragment;
import net.nornevo.reader.pwd.PasscodeSettingsFragment;
import net.nornevo.reader.pwd.PasscodeSetupFragment;
import net.nornevo.reader.pwd.PasscodeVerifyFragment;
import net.nornevo.reader.settings.AboutUsActivity;

/**
 * The switches use the code, not the ordinal: LOGIN is the seventh constant, ordinal 6, but its
 * code is 13. Never pass ordinal() or a values() index where a code is expected.
 */
public enum PageType {
    
    /**
     * Codes 0 to 5 follow declaration order, so only for these six constants do ordinal and code
     * agree.
     */
    HOMEPAGE(0,"Homepage"),
    MYCOMIC(1,"MyComic"),
    FAVORITES(2, "Favorites"),
    READHISTORY(3, "ReadHistory"),
    DOWNLOAD(4, "Download"),
    SETTINGS(5, "Settings"),
    
    /**
     * Codes jump from 5 to 13 here; 6 to 12 belong to no constant, and every switch below throws
     * for them.
     */
    LOGIN(13, "Login"),
    PERSONCENTER(14, "PersonCenter"),
    NETBOOKINFO(15, "NetBookInfo"),
    ONLINEEPLIST(16, "OnlineEpList"),
    
    /**
     * Code 17 builds a UserInformationFragment, while the separate USERINFO, code 47, builds a
     * UserDetailsFragment, so the two are not interchangeable.
     */
    USERINFORMATION(17, "UserInformation"),
    /**
     * Code 18 builds a MyCloudCenterFragment; its label is the literal "UserCouldSync", which
     * labelOf returns unchanged.
     */
    USERCOULDSYNC(18, "UserCouldSync"),
    USERNICKNAME(19, "UserNickName"),
    USERSEX(20, "UserSex"),
    USERSIGNATURE(21, "UserSignature"),
    MODIFYPASSWORD(22, "ModifyPassword"),
    
    /**
     * The constant is USEPROTOCOL, but its label is "UserProtocol"; code 23 builds a
     * ProtocolFragment.
     */
    USEPROTOCOL(23, "UserProtocol"),
    REGISTER(24, "Register"),
    FORGETPASSWORD(25, "ForgetPassword"),
    /**
     * Three search codes lead to three classes: 26 builds a SearchFragment, 27 an
     * OnlineSearchFragment and 37 a SearchFragment2.
     */
    SEARCHENTRY(26, "SearchEntry"),
    SEARCHRESULT(27, "SearchResult"),
    ABOUTUS(28, "AboutUs"),
    /**
     * Codes 29 to 32 form the passcode group: 29 builds PasscodeSettingsFragment, 30
     * PasscodeSetupFragment, 31 PasscodeVerifyFragment and 32 PasscodeChangeFragment.
     */
    PWDLOCK(29, "PwdLock"),
    
    PWDON(30, "PwdOn"),
    PWDOFF(31, "PwdOff"),
    PWDMODIFY(32, "PwdModify"),
    
    DONEEPLIST(33, "DoneEpList"),
    DOWNLOADEPLIST(34,"DownloadEpList"),
    /**
     * Code 35, labelled "FreeComicList", builds a HotLatestListFragment; code 36 builds an
     * AnimationListFragment.
     */
    FREECOMICLIST(35, "FreeComicList"),
    ANIMATIONLIST(36, "AnimationList"),
    SEARCH(37, "Search"),
    
    /**
     * After 37 the numbering skips 38 and 39, and 41 after 40, so those codes also reach the
     * default case. From here on, labels drift from the constant names. Code 42 (WEEKANIMATION) is
     * labelled "WeekAnimationListFragment" yet builds a ComingWeekFragment. Code 43 is labelled
     * "AnimationRankListFragment" but builds an AnimationRankFragment.
     */
    COMICCATEGORYRESULT(40, "ComicCategoryResult"),  
    WEEKANIMATION(42, "WeekAnimationListFragment"),
    ANIMATIONRANKLIST(43, "AnimationRankListFragment"),
    ANIMATIONDETAILS(44, "AnimationDetails"),
    COMMENTREPLIES(45, "Commentreplies"),
    MYCOMMENTS(46, "Mycomments"),
    USERINFO(47, "UserInfo"),
    
    SENDCOMMENT(48, "SendComment"),
    
    /**
     * Others has code -1, which no switch lists, so createFragment(-1), labelOf(-1) and restoring
     * a state with pageId -1 all throw. This constant is reachable only by name.
     */
    Others(-1, "others");



    /**
     * Set by the constructor below and read through getCode and getLabel; labelOf reaches a label
     * through the constant its switch picks.
     */
    int code;
    String label;
    
    private PageType(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    /**
     * Returns a newly constructed page for a code; for example, createFragment(44) gives an
     * AnimationDetailFragment2. It does not set the page index, arguments or saved state;
     * SavedFragment.restoreFragment does those after calling it.
     */
    public static SavedFragment createFragment(int type){
        switch (type) {
        case 0:
            return new MainPageFragment();
        case 1:
            return new MyComicFragment();
        case 2:
            return new FavoritePageFragment();
        case 3:
            return new HistoryFragment();
        case 4:
            return new DownloadFragment();
        case 5:
            return new SettingsFragment();
            
        case 13:
            return new LoginFragment();
        case 14:
            return new PersonCenterFragment();
        case 15:
            return new NetBookInfoFragment();
        case 16:
            return new EpisodeListFragment();
        case 17:
            return new UserInformationFragment();
        case 18:
            return new MyCloudCenterFragment();
        case 19:
            return new NicknameEditFragment();
        case 20:
            return new GenderEditFragment();
        case 21:
            return new SignatureEditFragment();
        case 22:
            return new ModifyPasswordFragment();
        case 23:
            return new ProtocolFragment();
        case 24:
            return new RegisterFragment();
        case 25:
            return new ForgetPasswordFragment();
        case 26:
            return new SearchFragment();
        case 27:
            return new OnlineSearchFragment();
        case 28:
        	return new AboutUsActivity();
        case 29:
        	return new PasscodeSettingsFragment();
        case 30:
        	return new PasscodeSetupFragment();
        case 31:
        	return new PasscodeVerifyFragment();
        case 32:
        	return new PasscodeChangeFragment();
        
        case 33:
        	return new DoneEpListFragment();
        case 34:
        	return new DownloadDetailFragment();
        case 35:
        	return new HotLatestListFragment();
        case 36:
     		return new AnimationListFragment();
     		
        case 37:
         	return new SearchFragment2();
     		
        case 40:
            return new CategoryListFragment();
        case 42:
        	return new ComingWeekFragment();
        case 43:
        	return new AnimationRankFragment();
        case 44:
        	return new AnimationDetailFragment2();
        case 45:
        	return new CommentRepliesFragment();
        case 46:
        	return new MyCommentsFragment();
        case 47:
        	return new UserDetailsFragment();
        case 48:
        	return new SendCommentFragment();
        // Every code without a case, the gaps and -1 included, ends here, so callers get an
        // exception rather than a null page.
        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }
            
    }

    
    /**
     * Restores a page by handing the whole state to the matching class's static restoreFragment,
     * unlike createFragment, which only constructs one. state must be non-null, because its pageId
     * is read before anything else.
     */
    public static SavedFragment restoreFragment(MainActivity.ComicSavedState state) {

        switch (state.pageId) {

        case 0:
            return MainPageFragment.restoreFragment(state);
        case 1:
            return MyComicFragment.restoreFragment(state);
        case 2:
            return FavoritePageFragment.restoreFragment(state);
        case 3:
            return HistoryFragment.restoreFragment(state);
        case 4:
            return DownloadFragment.restoreFragment(state);
        case 5:
            return SettingsFragment.restoreFragment(state);
            
        case 13:
            return LoginFragment.restoreFragment(state);
        case 14:
            return PersonCenterFragment.restoreFragment(state);
        case 15:
            return NetBookInfoFragment.restoreFragment(state);
        case 16:
            return EpisodeListFragment.restoreFragment(state);
        case 17:
            return UserInformationFragment.restoreFragment(state);
        case 18:
            return MyCloudCenterFragment.restoreFragment(state);
        case 19:
            return NicknameEditFragment.restoreFragment(state);
        case 20:
            return GenderEditFragment.restoreFragment(state);
        case 21:
            return SignatureEditFragment.restoreFragment(state);
        case 22:
            return ModifyPasswordFragment.restoreFragment(state);
        case 23:
            return ProtocolFragment.restoreFragment(state);
        case 24:
            return RegisterFragment.restoreFragment(state);
        case 25:
            return ForgetPasswordFragment.restoreFragment(state);
        case 26:
            return SearchFragment.restoreFragment(state);
        case 27:
            return OnlineSearchFragment.restoreFragment(state);
        case 28:
        	return AboutUsActivity.restoreFragment(state);
        case 29:
        	return PasscodeSettingsFragment.restoreFragment(state);
        case 30:
        	return PasscodeSetupFragment.restoreFragment(state);
        case 31:
        	return PasscodeVerifyFragment.restoreFragment(state);
        case 32:
        	return PasscodeChangeFragment.restoreFragment(state);
        case 33:
        	return DoneEpListFragment.restoreFragment(state);
        case 34:
        	return DownloadDetailFragment.restoreFragment(state);
        case 35:
        	return HotLatestListFragment.restoreFragment(state);
        case 36:
        	return AnimationListFragment.restoreFragment(state);
        case 37:
        	return SearchFragment2.restoreFragment(state);
        case 40:
            return CategoryListFragment.restoreFragment(state);
        case 42:
        	return ComingWeekFragment.restoreFragment(state);
        case 43:
        	return AnimationRankFragment.restoreFragment(state);
        case 44:
        	return AnimationDetailFragment2.restoreFragment(state);
        case 45:
        	return CommentRepliesFragment.restoreFragment(state);
        case 46:
        	return MyCommentsFragment.restoreFragment(state);
        case 47:
        	return UserDetailsFragment.restoreFragment(state);
        case 48:
        	return SendCommentFragment.restoreFragment(state);
            
        // A saved pageId with no case throws here, so a code must keep its case while saved states
        // may still carry it.
        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }

    }
    
    
    /**
     * Looks up a label by code through a switch rather than a scan of values(); for example,
     * labelOf(13) goes to case 13 and returns LOGIN's "Login". It throws for exactly the codes
     * that createFragment rejects.
     */
    public static String labelOf(int type){
        switch (type) {
        case 0:
            return HOMEPAGE.getLabel();
        case 1:
            return MYCOMIC.getLabel();
        case 2:
            return FAVORITES.getLabel();
        case 3:
            return READHISTORY.getLabel();
        case 4:
            return DOWNLOAD.getLabel();
        case 5:
            return SETTINGS.getLabel();
            
        case 13:
            return LOGIN.getLabel();
        case 14:
            return PERSONCENTER.getLabel();
        case 15:
            return NETBOOKINFO.getLabel();
        case 16:
            return ONLINEEPLIST.getLabel();
        case 17:
            return USERINFORMATION.getLabel();
        case 18:
            return USERCOULDSYNC.getLabel();
        case 19:
            return USERNICKNAME.getLabel();
        case 20:
            return USERSEX.getLabel();
        case 21:
            return USERSIGNATURE.getLabel();
        case 22:
            return MODIFYPASSWORD.getLabel();
        case 23:
            return USEPROTOCOL.getLabel();
        case 24:
            return REGISTER.getLabel();
        case 25:
            return FORGETPASSWORD.getLabel();
        case 26:
            return SEARCHENTRY.getLabel();
        case 27:
            return SEARCHRESULT.getLabel();
        case 28:
        	return ABOUTUS.getLabel();
        case 29:
        	return PWDLOCK.getLabel();
        case 30:
        	return PWDON.getLabel();
        case 31:
        	return PWDOFF.getLabel();
        case 32:
        	return PWDMODIFY.getLabel();
        case 33:
        	return DONEEPLIST.getLabel();
        case 34:
        	return DOWNLOADEPLIST.getLabel();
        case 35:
        	return FREECOMICLIST.getLabel();
        case 36:
        	return ANIMATIONLIST.getLabel();
        case 37:
        	return SEARCH.getLabel();
        	
        case 40:
            return COMICCATEGORYRESULT.getLabel();
        case 42:
        	return WEEKANIMATION.getLabel();
        case 43:
        	return ANIMATIONRANKLIST.getLabel();
        case 44:
        	return ANIMATIONDETAILS.getLabel();
        case 45:
        	return COMMENTREPLIES.getLabel();
        case 46:
        	return MYCOMMENTS.getLabel();
        case 47:
        	return USERINFO.getLabel();
        case 48:
        	return SENDCOMMENT.getLabel();
            
        default:
            throw new IllegalArgumentException("Can't find this fragment");
        }
    }

    /**
     * Gives the number the static switches expect; for example,
     * PageType.createFragment(LOGIN.getCode()) is createFragment(13), which builds a
     * LoginFragment.
     */
    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

}
