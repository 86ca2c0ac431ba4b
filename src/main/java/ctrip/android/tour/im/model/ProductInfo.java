/*
 * Plain bean of the product's display strings (retail phone, banner, title, description, avatar)
 * and its jump link, each filled by fastjson through its setter. Any key the response omits stays
 * null, so callers must check each field before showing or opening it.
 */
package ctrip.android.tour.im.model;

/**
 * The product a consultation is about; parsed with fastjson from productInfo / ProductInfo.
 * jumpUrl is a path under TourConfig.GetBaseEnvH5URL().
 */
public class ProductInfo {
    private String retailPhone;
    private String banner;
    private String title;
    private String desc;
    private String avatar;
    private String jumpUrl;

    public String getRetailPhone() {
        return retailPhone;
    }

    public void setRetailPhone(String retailPhone) {
        this.retailPhone = retailPhone;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getJumpUrl() {
        return jumpUrl;
    }

    /**
     * Stored exactly as received. Nothing in this class prefixes the base address.
     */
    public void setJumpUrl(String jumpUrl) {
        this.jumpUrl = jumpUrl;
    }
}
