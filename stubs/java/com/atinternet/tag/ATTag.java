// Stand-in for the AT Internet (Xiti) tag SDK's ATTag (com.atinternet.tag): sends nothing.
package com.atinternet.tag;

import android.content.Context;

public class ATTag {
    public static ATTag init(Context context, String subdomain, String siteId, String subsite) {
        return new ATTag();
    }
}
