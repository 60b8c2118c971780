/*
 * Shows one banner image and turns a tap on it into navigation chosen by the banner's link type.
 * newInstance packs the banner source, its position and a comic flag into arguments. onCreate
 * unpacks them and reads the link type, and onCreateView loads the image and builds the tap
 * handler. A tap is recorded for analytics and then opens a comic's info page, an animation's
 * detail page or an external address, using the id or URL from the banner's animation record.
 */
package net.nornevo.reader.main.animation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.common.util.UriUtil;

import net.nornevo.reader.R;
import net.nornevo.reader.api.result.object.AnimationBannerObject;
import net.nornevo.reader.api.result.object.CommendAnimation;
import net.nornevo.reader.main.BaseFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.banner.BannerImage;
import net.nornevo.reader.ui.fresco.ComicSimpleDraweeView;
import net.nornevo.reader.utils.AnalyticsEvents;
import net.nornevo.reader.utils.Logger2;

public class BannerFragment extends BaseFragment {

    private static final String BANNER_CONTENT_KEY = "banner_content";

    private BannerLinkType linkType;
    private MainPageFragment.BannerSource bannerContent;
    private boolean isComic;
    private int position;

    @Override
    public Bundle buildArguments() {
        return null;
    }

    public static BannerFragment newInstance(MainPageFragment.BannerSource bannerSource, int position, boolean isComic) {
        final BannerFragment fragment = new BannerFragment();
        final Bundle args = new Bundle();
        args.putSerializable(BANNER_CONTENT_KEY, bannerSource);
        args.putInt("position", position);
        args.putBoolean("isComic", isComic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        bannerContent = (MainPageFragment.BannerSource) bundle.getSerializable(BANNER_CONTENT_KEY);
        linkType = bannerContent.getBannerType();
        position = bundle.getInt("position");
        isComic = bundle.getBoolean("isComic");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.banner_fragment, container, false);

        ComicSimpleDraweeView bannerImage = (ComicSimpleDraweeView) view.findViewById(R.id.banner_image);

        // The source must actually be a BannerItem; the image and the linked record's id and URL
        // are read here once and captured by the click handler.
        final MainPageFragment.BannerItem bannerItem = (MainPageFragment.BannerItem) bannerContent;
        final BannerImage bannerImageInfo = bannerItem.banner.getmBannerImage();
        final CommendAnimation animationInfo = bannerItem.banner.getmCommendAnimation();

        Logger2.e("onCreateView", bannerImageInfo.getImage_url());
        bannerImage.setImageURI(UriUtil.parseUriOrNull(bannerImageInfo.getImage_url()));

        final MainActivity activity = mainActivity;
        final AnimationBannerObject recordObject = animationInfo.getObjects();

        final String metaId = recordObject.getMeta_id();

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps once the fragment is detached, since starting an activity or adding
                // a page needs an attached host.
                if (!isAdded()) {
                    return;
                }
                // Tracked before the switch, so taps on a category banner, which has no branch,
                // are still counted.
                AnalyticsEvents.trackBannerClick(isComic, position);
                switch (linkType) {
                    case bookres:
                        // The comic object carries only its id, which is all the info page
                        // receives.
                        Bundle bundle = new Bundle();
                        OnlineComic comic = new OnlineComic();
                        comic.comicId = metaId;
                        bundle.putSerializable("onlineComic", comic);
                        activity.addPage(PageType.NETBOOKINFO.getCode(), bundle);
                        break;
                    case animation:
                        // This case reads the mainActivity field at tap time, while the comic case
                        // uses the copy taken when the view was built.
                        Animation animation = new Animation();
                        animation.setId(metaId);
                        Bundle data = new Bundle();
                        data.putSerializable("animation", animation);
                        mainActivity.addPage(PageType.ANIMATIONDETAILS.getCode(), data);
                        break;
                    case link:
                        Uri uri = UriUtil.parseUriOrNull(recordObject.getUrl());
                        // When no installed app handles the URL, the exception is caught and only
                        // its stack trace is printed, so the tap does nothing visible.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
        return view;
    }

    /**
     * Link kinds a banner can carry; category has no case in the tap handler.
     */
    public static enum BannerLinkType {
        bookres, animation, link, category;
    }
}
