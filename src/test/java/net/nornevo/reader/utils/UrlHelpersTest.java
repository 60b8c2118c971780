/*
 * Checks URL helpers. AppUtils.getBaseUrl reduces an address to scheme, host and port with one
 * trailing slash. IoUtils.encodeUrl percent-encodes path and file names as UTF-8 while keeping the
 * separators. AppUtils.findClosestRankImageUrl passes over a rank that has no image.
 */
package net.nornevo.reader.utils;

import static org.junit.Assert.assertEquals;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.result.AnimationOpusrankImage;
import net.nornevo.reader.utils.io.IoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlHelpersTest {

    @Test
    public void baseUrlIsSchemeAndHostWithATrailingSlash() {
        assertEquals("http://img.example.com/", AppUtils.getBaseUrl("http://img.example.com/a/b/1.jpg"));
        assertEquals("https://img.example.com:8080/", AppUtils.getBaseUrl("https://img.example.com:8080/"));
        assertEquals("http://img.example.com/", AppUtils.getBaseUrl("http://img.example.com"));
        // A host without a path gets the slash added, a path is dropped, and an empty address
        // gives null.
        assertEquals(null, AppUtils.getBaseUrl(""));
    }

    @Test
    public void pageUrlsGetTheirNamesEncodedAndKeepTheirSeparators() throws Exception {
        // The Chinese folder name and the space are percent-encoded, while the port, the slashes
        // and the ?, & and = of the query stay as they are.
        assertEquals("http://h.example.com:80/comic/%E7%AC%AC1%E8%AF%9D/01%20a.jpg?w=1&h=2",
                IoUtils.encodeUrl("http://h.example.com:80/comic/第1话/01 a.jpg?w=1&h=2", "utf-8"));
        // An address that already holds %20 comes back unchanged, so the percent sign is not
        // encoded a second time.
        assertEquals("http://h.example.com/a%20b.jpg", IoUtils.encodeUrl("http://h.example.com/a%20b.jpg", "utf-8"));
    }

    @Test
    public void rankImageUrlSkipsARankWhoseImageIsMissing() throws Exception {
        // the billboard's images as the animation home page parses them
        List<AnimationOpusrankImage> ranks = ComicKongApp.getInstance().getObjectMapper().readValue(
                "[{\"image\":null},{\"image\":{\"url\":\"http://img/r2.jpg\",\"width\":200,\"height\":100}}]",
                ComicKongApp.getInstance().getObjectMapper().getTypeFactory()
                        .constructCollectionType(List.class, AnimationOpusrankImage.class));
        // The first rank's image parses to null and is skipped. The second image, 200 wide and 100
        // high, is the only candidate, so its url is returned for a target of 0.5.
        assertEquals("http://img/r2.jpg", AppUtils.findClosestRankImageUrl(0.5f, ranks));
    }
}
