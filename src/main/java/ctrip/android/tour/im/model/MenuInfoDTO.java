package ctrip.android.tour.im.model;

import java.util.List;

/**
 * A robot menu item and a row of the robot chat list. Built by hand (type 50 time row, 51 user
 * question, 52 robot answer, 53 answer with a paged sub-menu), by MenuQuestionQuery, and by
 * fastjson from the menuList of a menu card message.
 */
public class MenuInfoDTO {
    private int type;
    private long time;
    private String title;
    private String question;
    private String answer;
    private String aid;
    private long menuID;
    private int menuLevel;
    private int artificialFlag;
    private List<MenuInfoDTO> subMenuList;
    private boolean youFlag;
    private boolean judgeVisaPeopleService;
    private int productLine;
    private int scene;
    private String IMCode;
    private long orderId;
    private int orderStatus;
    private boolean hasSubList;
    private String destinationIdList;
    private int showOrderFloatingLayerFlag;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public long getMenuID() {
        return menuID;
    }

    public void setMenuID(long menuID) {
        this.menuID = menuID;
    }

    public int getMenuLevel() {
        return menuLevel;
    }

    public void setMenuLevel(int menuLevel) {
        this.menuLevel = menuLevel;
    }

    /**
     * 1 hands the user over to a human agent, 2 is an ordinary question.
     */
    public int getArtificialFlag() {
        return artificialFlag;
    }

    public void setArtificialFlag(int artificialFlag) {
        this.artificialFlag = artificialFlag;
    }

    public List<MenuInfoDTO> getSubMenuList() {
        return subMenuList;
    }

    public void setSubMenuList(List<MenuInfoDTO> subMenuList) {
        this.subMenuList = subMenuList;
    }

    public boolean isYouFlag() {
        return youFlag;
    }

    public void setYouFlag(boolean youFlag) {
        this.youFlag = youFlag;
    }

    public void setJudgeVisaPeopleService(boolean judgeVisaPeopleService) {
        this.judgeVisaPeopleService = judgeVisaPeopleService;
    }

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

    /**
     * fastjson names this property "iMCode", the key MenuQuestionQuery reads too.
     */
    public String getIMCode() {
        return IMCode;
    }

    public void setIMCode(String IMCode) {
        this.IMCode = IMCode;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public int getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    public boolean getHasSubList() {
        return hasSubList;
    }

    public void setHasSubList(boolean hasSubList) {
        this.hasSubList = hasSubList;
    }

    /**
     * The destination ids as JSON array text, e.g. "[1,2]". The setter keeps the text of what
     * fastjson gives (a JSONArray, or the text), as a String setter would unwrap [1] to 1.
     */
    public String getDestinationIdList() {
        return destinationIdList;
    }

    public void setDestinationIdList(Object destinationIdList) {
        this.destinationIdList = destinationIdList == null ? null : destinationIdList.toString();
    }

    /**
     * 1 shows the user's orders to choose from instead of sending the question.
     */
    public int getShowOrderFloatingLayerFlag() {
        return showOrderFloatingLayerFlag;
    }

    public void setShowOrderFloatingLayerFlag(int showOrderFloatingLayerFlag) {
        this.showOrderFloatingLayerFlag = showOrderFloatingLayerFlag;
    }
}
