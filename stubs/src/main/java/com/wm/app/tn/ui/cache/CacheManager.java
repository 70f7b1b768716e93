// Stand-in for Trading Networks console's cache manager (com.wm.app.tn.ui.cache.CacheManager).
package com.wm.app.tn.ui.cache;

public class CacheManager {
    private static final DocumentAttributeCache attributes = new DocumentAttributeCache();

    public static DocumentAttributeCache getDocumentAttributeCache() {
        return attributes;
    }
}
