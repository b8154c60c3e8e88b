// Stand-in for the AT Internet (Xiti) tag SDK's ATTag (com.atinternet.tag): keeps its settings, sends nothing.
package com.atinternet.tag;

import android.content.Context;

public class ATTag {
    final String subdomain, siteId, subsite;

    private ATTag(String subdomain, String siteId, String subsite) {
        this.subdomain = subdomain;
        this.siteId = siteId;
        this.subsite = subsite;
    }

    public static ATTag init(Context context, String subdomain, String siteId, String subsite) {
        return new ATTag(subdomain, siteId, subsite);
    }
}
