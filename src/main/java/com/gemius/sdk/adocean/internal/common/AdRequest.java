/*
 * Collects a placement id and custom query parameters and turns them into an ad request URL. The
 * keyword, numerical and cluster setters all write into one shared map through a single put
 * helper, which drops any entry whose value is empty. getUri reads that map on every call. A
 * preview URL takes precedence; otherwise it builds a path from the emitter host and the current
 * time, appends each parameter, fills in default screen sizes and adds fixed flags. Setters must
 * run before getUri, since the URL is rebuilt from the current state each time.
 */
package com.gemius.sdk.adocean.internal.common;

import android.net.Uri;
import android.text.TextUtils;

import com.gemius.sdk.adocean.AdOceanConfig;
import com.gemius.sdk.adocean.internal.preview.PreviewSettings;
import com.gemius.sdk.internal.utils.SDKLog;
import com.gemius.sdk.internal.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdRequest {
    /**
     * setCustomRequestParam refuses these keys. getUri appends id from the placement id, and only
     * setKeywords writes key.
     */
    final ArrayList reservedKeys = new ArrayList(Arrays.asList(new String[]{"id", "key"}));
    private String placementId;
    /**
     * Created on the first put, so it stays null until a parameter is set; getUri treats null as
     * having no custom parameters.
     */
    private HashMap customRequestParams;

    public String getPlacementId() {
        return this.placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public HashMap getCustomRequestParams() {
        return this.customRequestParams;
    }

    /**
     * Returns null when neither a preview URL nor an emitter host is configured.
     */
    public String getUri() {
        if (PreviewSettings.getPreviewRequestUrl() != null) {
            String previewRequestUrl = PreviewSettings.getPreviewRequestUrl();
            long currentTimeMillis = System.currentTimeMillis();
            // Only one placeholder form is replaced. If both forms are present, the uppercase one
            // wins and the lowercase one stays in the URL.
            if (previewRequestUrl.contains("[TIMESTAMP]")) {
                previewRequestUrl = previewRequestUrl.replace("[TIMESTAMP]", String.valueOf(currentTimeMillis));
            } else if (previewRequestUrl.contains("[timestamp]")) {
                previewRequestUrl = previewRequestUrl.replace("[timestamp]", String.valueOf(currentTimeMillis));
            }
            return previewRequestUrl;
        } else if (AdOceanConfig.getEmitterHost() == null) {
            return null;
        } else {
            long requestTimeMillis = System.currentTimeMillis();
            String emitterHost = AdOceanConfig.getEmitterHost();
            // The slash keeps the timestamp segment from fusing with the host. With millis 123,
            // host H becomes H/_123/ad.js.
            if (!emitterHost.endsWith("/")) {
                emitterHost = emitterHost + "/";
            }
            android.net.Uri.Builder buildUpon = Uri.parse(emitterHost + "_" + requestTimeMillis + "/ad.js").buildUpon();
            String keyParam = null;
            boolean hasX = false;
            boolean hasY = false;
            if (this.customRequestParams != null) {
                for (Map.Entry entry : (Set<Map.Entry>) this.customRequestParams.entrySet()) {
                    // key is held back and appended raw after id because setKeywords already
                    // URL-encoded each keyword. Passing it through appendQueryParameter would
                    // encode it again, turning each % into %25.
                    if (((String) entry.getKey()).equals("key")) {
                        keyParam = new StringBuilder("&key=").append(String.valueOf(entry.getValue())).toString();
                    } else {
                        buildUpon.appendQueryParameter((String) entry.getKey(), String.valueOf(entry.getValue()));
                    }
                    // A caller-supplied x or y, including one set through setNumericalVariables,
                    // suppresses the screen-size default for that dimension.
                    if (((String) entry.getKey()).equals("x")) {
                        hasX = true;
                    } else if (((String) entry.getKey()).equals("y")) {
                        hasY = true;
                    }
                }
            }
            if (!hasX) {
                buildUpon.appendQueryParameter("x", String.valueOf(Utils.getScreenWidthDp()));
            }
            if (!hasY) {
                buildUpon.appendQueryParameter("y", String.valueOf(Utils.getScreenHeightDp()));
            }
            // x and y are always present at this point, so the built URI already has a query and
            // plain & joins are valid.
            StringBuilder stringBuilder = new StringBuilder(buildUpon.build().toString());
            // The placement id is concatenated without encoding; a null id yields the text
            // id=null.
            stringBuilder.append(new StringBuilder("&id=").append(getPlacementId()).toString());
            if (keyParam != null) {
                stringBuilder.append(keyParam);
            }
            // These fixed flags end every non-preview request URL.
            stringBuilder.append("&aousetimestamp=1&aocodetype=5000&aoissdkmobile=1");
            return stringBuilder.toString();
        }
    }

    /**
     * Values are kept as given and encoded once by appendQueryParameter in getUri, except for
     * "key", which setKeywords builds with its own encoding.
     */
    public void setCustomRequestParam(String key, String value) {
        // Reserved keys are ignored silently rather than rejected.
        if (this.reservedKeys.contains(key)) {
            return;
        }
        putCustomRequestParam(key, value);
    }

    /**
     * Shared by all setters. It skips the reserved-key check, which is how setKeywords can store
     * key.
     */
    private void putCustomRequestParam(String key, String value) {
        if (this.customRequestParams == null) {
            this.customRequestParams = new HashMap();
        }
        // The map is created before this check, so an empty key throws but still leaves an empty
        // map behind.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("custom request parameter key is null or empty");
        } else if (!TextUtils.isEmpty(value)) {
            this.customRequestParams.put(key, value);
        } else if (this.customRequestParams.containsKey(key)) {
            this.customRequestParams.remove(key);
        }
    }

    /**
     * Each keyword is encoded separately and the results are joined with commas, so a comma inside
     * a keyword becomes %2C and cannot split it. For example, ["a b","c"] gives "a+b,c".
     */
    public void setKeywords(List keywords) {
        if (keywords == null) {
            throw new IllegalArgumentException("setKeywords - null parameter");
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String keyword : (List<String>) keywords) {
            try {
                stringBuilder.append(URLEncoder.encode(keyword, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                SDKLog.w(keyword + " is not supported encode UTF-8");
                stringBuilder.append(keyword);
            }
            stringBuilder.append(",");
        }
        String joinedKeywords = stringBuilder.toString();
        // Strips the trailing comma. An empty list yields "", which removes any earlier key entry.
        putCustomRequestParam("key", joinedKeywords.endsWith(",") ? joinedKeywords.substring(0, joinedKeywords.length() - 1) : joinedKeywords);
    }

    public void setNumericalVariables(Map variables) {
        if (variables == null) {
            throw new IllegalArgumentException("setNumericalVariables - null parameter");
        }
        // A later value overwrites an earlier one for the same key.
        for (Map.Entry entry : (Set<Map.Entry>) variables.entrySet()) {
            putCustomRequestParam((String) entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    /**
     * Each cluster becomes two bitmask parameters, ADD_name and REM_name. Positive numbers set bit
     * n-1 in the add mask, and other numbers set bit |n|-1 in the remove mask. For example,
     * [1,3,-2] gives ADD 1+4=5.0 and REM 2=2.0.
     */
    public void setClusterVariables(Map clusters) {
        if (clusters == null) {
            throw new IllegalArgumentException("setClusterVariables - null parameter");
        }
        for (Map.Entry entry : (Set<Map.Entry>) clusters.entrySet()) {
            Double addMask = Double.valueOf(0.0d);
            Double removeMask = Double.valueOf(0.0d);
            for (Integer num : (List<Integer>) entry.getValue()) {
                if (num.intValue() > 0) {
                    addMask = Double.valueOf(addMask.doubleValue() + Math.pow(2.0d, (double) (num.intValue() - 1)));
                } else {
                    removeMask = Double.valueOf(removeMask.doubleValue() + Math.pow(2.0d, (double) (Math.abs(num.intValue()) - 1)));
                }
            }
            // Both masks are written as double strings such as "5.0". Because "0.0" is not empty,
            // a zero mask is stored rather than removed.
            putCustomRequestParam(new StringBuilder("ADD_").append((String) entry.getKey()).toString(), String.valueOf(addMask));
            putCustomRequestParam(new StringBuilder("REM_").append((String) entry.getKey()).toString(), String.valueOf(removeMask));
        }
    }
}
