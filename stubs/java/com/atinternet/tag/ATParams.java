// Stand-in for the AT Internet (Xiti) tag SDK's ATParams (com.atinternet.tag): gathers a hit's parameters; sending logs them only.
package com.atinternet.tag;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class ATParams {
    public enum clicType { action, navigation, exitPage }

    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public void setPage(String page) {
        params.put("p", page);
    }

    public void xt_click(String level2, String name, clicType type) {
        params.put("s2", level2);
        params.put("p", name);
        params.put("clic", type.name());
    }

    public void xt_sendTag() {
        Log.d("ATTag", params.toString());
    }
}
