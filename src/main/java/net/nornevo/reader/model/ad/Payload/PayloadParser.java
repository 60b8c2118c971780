/*
 * Reads an ad payload zip's content.xml into a Body tree, then uses that tree to show the ad and
 * act on taps. parseFromFile pulls the XML text out of the zip and hands it to parseXml. parseXml
 * fills version, type, layouts, resources and actions, then calls the listener once.
 * loadResourceBitmap and handleLayerAction both look only at the first layout. The first turns its
 * first resource layer into a Bitmap loaded from the same zip. The second follows an action layer
 * to its matching action and starts either a URI view or the comic Reader. Both need the Body
 * parsed from the zip path they are given, because ids resolve to entries in that zip.
 */
package net.nornevo.reader.model.ad.Payload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.comicviewer.activities.Reader;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.FileUtil;
import net.nornevo.reader.utils.Logger2;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class PayloadParser {
    // xml
    public static final String KEY_BODY          = "body";

    /**
     * Child tags read under the root element.
     */
    public static final String KEY_VERSION       = "version";
    public static final String KEY_TYPE          = "type";
    public static final String KEY_LAYOUTS       = "layouts";
    public static final String KEY_LAYOUT        = "layout";
    // size，只从 layout 中取
    public static final String KEY_SIZE          = "size";
    public static final String KEY_LAYER         = "layer";

    /**
     * Child tags read inside a layer element.
     */
    public static final String KEY_FRAME         = "frame";
    public static final String KEY_CONTENT_MODE  = "content_mode";
    public static final String KEY_CONTENT       = "content";

    /**
     * Child tags of a layer's content; id and type are reused for resources, actions and
     * behaviours.
     */
    public static final String KEY_RESOURCE_ID   = "resource_id";
    public static final String KEY_ACTION_ID     = "action_id";

    public static final String KEY_RESOURCES     = "resources";
    public static final String KEY_RESOURCE      = "resource";
    public static final String KEY_ID            = "id";
    public static final String KEY_URL           = "url";

    public static final String KEY_ACTIONS       = "actions";
    public static final String KEY_ACTION        = "action";
    public static final String KEY_BEHAVIOR      = "behavior";

    // jump_web
    public static final String KEY_JUMP_URL      = "jump_url";


    /**
     * Each parse attempt ends in exactly one of these two calls.
     */
    public static interface PayloadParserListener {
        void onParsed(Body body);
        void onError(String errorMessage);
    }


    /**
     * Reads the zip and parses synchronously on the calling thread.
     */
    public static void parseFromFile(Activity activity, String zipFilePath,
            PayloadParserListener listener) {
        File file = new File(zipFilePath);
        if (!file.exists()) {
            listener.onError("文件不存在");
            return;
        }

        // Payload XML is always taken from the entry named content.xml.
        String xmlFileName = "content.xml";
        String xmlContent = FileUtil.readTextFromZip(file, xmlFileName);

        // Any empty or null text from the zip reader ends here with a single error.
        if (TextUtils.isEmpty(xmlContent)) {
            listener.onError("文件读取失败");
            return;
        }
        else {
            parseXml(xmlContent, listener);
        }
    }

    private static void parseXml(String xmlContent, PayloadParserListener listener) {
        if (TextUtils.isEmpty(xmlContent)) {
            listener.onError("数据为空");
            return;
        }
        // XML rejects bare ampersands, so every "&" is rewritten to "&amp;" before parsing and the
        // rewritten text is logged.
        if (xmlContent.contains("&")) {
            xmlContent = xmlContent.replace("&", "&amp;");
            Logger2.e("payloaddev", "xmlContent==" + xmlContent);
        }

        Document doc = null;
        try {
            doc = DocumentHelper.parseText(xmlContent);
        }
        catch (DocumentException e) {
            e.printStackTrace();
            listener.onError("解析器初始化失败");
            return;
        }
        // Sections are looked up by tag name under the root, whatever the root itself is called.
        Element mRoot = doc.getRootElement();
        if (mRoot == null) {
            listener.onError("没有数据");
            return;
        }

        Body body = new Body();

        // element(name) returns the first child with that name or null, so repeated tags after the
        // first are ignored and missing ones leave the field null.
        Element ele = mRoot.element(KEY_VERSION);
        if (ele != null) {
            body.version = ele.getText();
        }

        ele = mRoot.element(KEY_TYPE);
        if (ele != null) {
            body.type = ele.getText();
        }

        ele = mRoot.element(KEY_LAYOUTS);
        if (ele != null) {
            // Children not named layout are skipped, and a layout with no child elements is
            // dropped, so body.layouts can end up empty but is not null once a layouts element
            // exists.
            List<Element> list = ele.elements();
            if (list != null) {
                body.layouts = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Element childEle = list.get(i);
                    if (TextUtils.isEmpty(childEle.getName()) || !childEle.getName().equals(KEY_LAYOUT)) {
                        continue;
                    }
                    List<Element> layer = childEle.elements();
                    if (layer == null || layer.size() == 0) {
                        continue;
                    }
                    // Layers are added in document order, which matters because later lookups take
                    // the first matching layer.
                    Layout layout = new Layout();
                    layout.layers = new ArrayList<>();

                    for (int j = 0; j < layer.size(); j++) {
                        Element childTagEle = layer.get(j);
                        if (TextUtils.isEmpty(childTagEle.getName())) {
                            continue;
                        }
                        if (childTagEle.getName().equals(KEY_SIZE)) {
                            String text = childTagEle.getText();
                            // Size text must look like "{width,height}"; braces are stripped and
                            // the rest split on commas, e.g. "{320,50}" gives MyPoint(320, 50).
                            // Integer.valueOf does not trim, so "{320, 50}" fails and only the
                            // size stays null; the layout is kept.
                            if (!TextUtils.isEmpty(text) && text.startsWith("{") && text.endsWith("}")) {
                                String temp = text.replace("{", "");
                                temp = temp.replace("}", "");
                                String[] temps = temp.split(",");
                                if (temps == null || temps.length != 2) {
                                    continue;
                                }
                                int width = 0;
                                int height = 0;
                                try {
                                    width = Integer.valueOf(temps[0]);
                                    height = Integer.valueOf(temps[1]);
                                }
                                catch (NumberFormatException e) {
                                    continue;
                                }
                                layout.size = new MyPoint(width, height);
                            }
                        }
                        else if (childTagEle.getName().equals(KEY_LAYER)) {
                            // A layer without a frame element is still added with frame null, but
                            // a frame that is present and malformed skips the whole layer through
                            // continue.
                            LayoutLayer ll = new LayoutLayer();
                            Element frameEle = childTagEle.element(KEY_FRAME);
                            if (frameEle != null) {
                                String text = frameEle.getText();
                                if (TextUtils.isEmpty(text) || !text.startsWith("{") || !text.endsWith("}")) {
                                    continue;
                                }
                                String temp = text.replace("{", "");
                                temp = temp.replace("}", "");
                                // Four comma-separated integers become two points, e.g.
                                // "{0,0,320,50}" gives (0,0) and (320,50).
                                String[] values = temp.split(",");
                                if (values == null || values.length != 4) {
                                    continue;
                                }
                                // 左下右上。
                                int x1 = 0;
                                int y1 = 0;
                                int x2 = 0;
                                int y2 = 0;
                                try {
                                    x1 = Integer.valueOf(values[0]);
                                    y1 = Integer.valueOf(values[1]);
                                    x2 = Integer.valueOf(values[2]);
                                    y2 = Integer.valueOf(values[3]);
                                }
                                catch (NumberFormatException e) {
                                    continue;
                                }
                                ll.frame = new ArrayList<>();
                                ll.frame.add(new MyPoint(x1, y1));
                                ll.frame.add(new MyPoint(x2, y2));
                            }
                            Element attrEle = childTagEle.element(KEY_CONTENT_MODE);
                            if (attrEle != null) {
                                ll.contentMode = attrEle.getText();
                            }
                            // content links the layer to a resource or an action through their
                            // ids; the type text decides which one the later lookups use.
                            attrEle = childTagEle.element(KEY_CONTENT);
                            if (attrEle != null) {
                                ll.content = new LayoutLayerContent();
                                Element temp = attrEle.element(KEY_TYPE);
                                if (temp != null) {
                                    ll.content.type = temp.getText();
                                }
                                temp = attrEle.element(KEY_RESOURCE_ID);
                                if (temp != null) {
                                    ll.content.resourceId = temp.getText();
                                }
                                temp = attrEle.element(KEY_ACTION_ID);
                                if (temp != null) {
                                    ll.content.actionId = temp.getText();
                                }
                            }
                            layout.layers.add(ll);
                        }
                    }
                    body.layouts.add(layout);
                }
            }
        }

        ele = mRoot.element(KEY_RESOURCES);
        if (null != ele) {
            // Every child of resources becomes a Resource whatever its tag name; missing id, type
            // or url leave those fields null.
            List<Element> list = ele.elements();
            if (null != list) {
                body.resources = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Element childEle = list.get(i);
                    if (childEle == null) {
                        continue;
                    }

                    Resource resource = new Resource();
                    Element attrEle = childEle.element(KEY_ID);
                    if (attrEle != null) {
                        resource.id = attrEle.getText();
                    }
                    attrEle = childEle.element(KEY_TYPE);
                    if (attrEle != null) {
                        resource.type = attrEle.getText();
                    }
                    attrEle = childEle.element(KEY_URL);
                    if (attrEle != null) {
                        resource.url = attrEle.getText();
                    }
                    body.resources.add(resource);
                }
            }
        }

        ele = mRoot.element(KEY_ACTIONS);
        if (null != ele) {
            // As with resources, each child of actions is taken whatever its tag, and behavior
            // gets only the sub-elements that are present.
            List<Element> list = ele.elements();
            if (null != list) {
                body.actions = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    Element childEle = list.get(i);
                    if (null == childEle) {
                        continue;
                    }

                    Action action = new Action();
                    Element attrEle = childEle.element(KEY_ID);
                    if (attrEle != null) {
                        action.id = attrEle.getText();
                    }
                    attrEle = childEle.element(KEY_TYPE);
                    if (attrEle != null) {
                        action.type = attrEle.getText();
                    }
                    attrEle = childEle.element(KEY_BEHAVIOR);
                    if (attrEle != null) {
                        action.behavior = new ActionBehavior();

                        Element temp = attrEle.element(KEY_TYPE);
                        if (temp != null) {
                            action.behavior.type = temp.getText();
                        }

                        temp = attrEle.element(KEY_JUMP_URL);
                        if (temp != null) {
                            action.behavior.jumpUrl = temp.getText();
                        }

                        // content is read for every behaviour type, not only jump_comicreader;
                        // handleLayerAction decides which fields matter.
                        temp = attrEle.element(KEY_CONTENT);
                        if (temp != null) {
                            action.behavior.content = new ActionBehaviorContent();
                            Element contentAttr = temp.element(KEY_TYPE);
                            if (null != contentAttr) {
                                action.behavior.content.type = contentAttr.getText();
                            }
                            contentAttr = temp.element(KEY_RESOURCE_ID);
                            if (null != contentAttr) {
                                action.behavior.content.resourceId = contentAttr.getText();
                            }
                        }
                    }
                    body.actions.add(action);
                }
            }
        }
        // The Body is reported even when no section exists, in which case all its lists are null.
        listener.onParsed(body);
    }


    /*
     * 取第一个 layout 中第一个 resource 类型 layer 所对应的图片。
     */
    public static Bitmap loadResourceBitmap(Body body, String zipFilePath) {
        if (body == null || body.layouts == null || body.layouts.size() == 0) {
            return null;
        }
        Layout layout = body.layouts.get(0);
        if (layout.layers == null || layout.layers.size() == 0) {
            return null;
        }
        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null || layer.content == null
                    || AppUtils.isNullOrNotAvailable(layer.content.type)) {
                return null;
            }
            // Layers of other types, such as action, are passed over.
            if (layer.content.type.equals("resource")) {
                if (AppUtils.isNullOrNotAvailable(layer.content.resourceId) || body.resources == null) {
                    return null;
                }
                String urlInZipFile = null;
                for (int j = 0; j < body.resources.size(); j++) {
                    Resource resource = body.resources.get(j);
                    // The first resource with an equal id wins; later duplicates are ignored.
                    if (resource != null && layer.content.resourceId.equals(resource.id)) {
                        urlInZipFile = resource.url;
                        break;
                    }
                }
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(urlInZipFile)) {
                    File zipFile = new File(zipFilePath);
                    bitmap = FileUtil.loadBitmapFromZip(zipFile, urlInZipFile);
                }
                return bitmap;
            }
        }
        return null;
    }



    /**
     * Layers of the first layout are scanned in order, and the scan stops at a null or typeless
     * layer. For an action layer, the action whose id equals the layer's actionId is looked up.
     * jump_web opens jumpUrl with ACTION_VIEW and returns. jump_comicreader starts Reader on a
     * folder inside the zip. Other types or incomplete behaviours leave the action search, and the
     * scan moves on.
     */
    public static void handleLayerAction(Body body, Context context, String zipFilePath) {
        if (body == null || body.layouts == null || body.layouts.size() == 0) {
            return;
        }
        Layout layout = body.layouts.get(0);
        // With fewer than two layers nothing is handled, even if the only layer is an action.
        if (layout.layers == null || layout.layers.size() < 2) {
            return;
        }
        for (int i = 0; i < layout.layers.size(); i++) {
            LayoutLayer layer = layout.layers.get(i);
            if (layer == null || layer.content == null
                    || AppUtils.isNullOrNotAvailable(layer.content.type)) {
                return;
            }
            if (layer.content.type.equals("action")) {
                if (AppUtils.isNullOrNotAvailable(layer.content.actionId) || body.actions == null) {
                    return;
                }
                for (int j = 0; j < body.actions.size(); j++) {
                    Action action = body.actions.get(j);
                    if (action == null || TextUtils.isEmpty(action.id)) {
                        continue;
                    }
                    if (action.id.equals(layer.content.actionId)) {
                        if (action.behavior == null || TextUtils.isEmpty(action.behavior.type)) {
                            // break ends only the search over actions; the outer scan continues
                            // with the next layer.
                            break;
                        }
                        else if (action.behavior.type.equals("jump_web")) {
                            if (TextUtils.isEmpty(action.behavior.jumpUrl)) {
                                break;
                            }
                            else {
                                // If no installed activity handles the URI, startActivity throws
                                // ActivityNotFoundException, which is not caught here.
                                Uri uri = Uri.parse(action.behavior.jumpUrl);
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                context.startActivity(it);
                                return;
                            }
                        }
                        else if (action.behavior.type.equals("jump_comicreader")) {
                            if (action.behavior.content == null
                                    || TextUtils.isEmpty(action.behavior.content.resourceId)
                                    || body.resources == null) {
                                break;
                            }
                            for (int k = 0; k < body.resources.size(); k++) {
                                Resource resource = body.resources.get(k);
                                if (!TextUtils.isEmpty(resource.id)
                                        && resource.id.equals(action.behavior.content.resourceId)) {
                                    // Resources without a url or without a dot are skipped, since
                                    // the folder name is the url minus its extension.
                                    if (TextUtils.isEmpty(resource.url) || !resource.url.contains(".")) {
                                        continue;
                                    }
                                    // e.g. url "ep1/pages.zip" gives folderName "ep1/pages" and
                                    // extra "/ep1/pages/" with Android's "/" separator, while
                                    // localPath is the payload zip path.
                                    int index = resource.url.lastIndexOf(".");
                                    String folderName = resource.url.substring(0, index);

                                    Intent it = new Intent(context, Reader.class);
                                    Episode ep = new Episode();
                                    ep.localPath = zipFilePath;
                                    ep.extra = File.separator + folderName + File.separator;
                                    it.putExtra("episode", ep);
                                    context.startActivity(it);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
