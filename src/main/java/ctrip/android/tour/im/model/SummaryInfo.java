package ctrip.android.tour.im.model;

/**
 * Chat summary: the product line, scene and sbu type of the consultation; parsed with fastjson
 * from summaryInfo (single chat) or SummaryInfo (group assign Data).
 */
public class SummaryInfo {
    private int productLine;
    private int scene;
    private boolean robot;
    private String sbuType;

    public int getProductLine() {
        return productLine;
    }

    public void setProductLine(int productLine) {
        this.productLine = productLine;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public boolean isRobot() {
        return robot;
    }

    public void setRobot(boolean robot) {
        this.robot = robot;
    }

    public String getSbuType() {
        return sbuType;
    }

    public void setSbuType(String sbuType) {
        this.sbuType = sbuType;
    }
}
