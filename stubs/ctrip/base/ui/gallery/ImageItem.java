// Stand-in for the platform's gallery image entry: a large and a small url.
package ctrip.base.ui.gallery;

public class ImageItem {
    public String largeUrl;
    public String smallUrl;
}
