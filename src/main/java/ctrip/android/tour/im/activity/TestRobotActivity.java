/*
 * Provides a test form for opening a customer-service chat. If the member is not logged in, it
 * starts member login and closes itself before the form is built. On submit it copies all sixteen
 * text fields into String fields and posts part of them as a token to the IM token endpoint. When
 * the response's data is flagged isNew, it builds a chat scheme URL carrying the returned token
 * hash and opens it. buildExtParam reads the copied supplier and order fields from inside the
 * response callback, so the copies must be made before the request.
 */
package ctrip.android.tour.im.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ctrip.android.bus.Bus;
import ctrip.android.http.SOABodyHeadHelper;
import ctrip.android.tour.R;
import ctrip.android.tour.business.config.RequestUrlsEnum;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.tour.business.sender.TourHttpCallBack;
import ctrip.android.tour.business.sender.TourHttpFailure;
import ctrip.android.tour.business.sender.TourSenderModuleCode;
import ctrip.android.tour.business.sender.TourServerSenderManager;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.business.login.CtripLoginManager;

import org.json.JSONObject;

public class TestRobotActivity extends Activity {

    /**
     * Input views, bound in onCreate only after the login check passes; the String fields below
     * hold their text as it was at the last submit.
     */
    private EditText saleCityIdEdit, shoppingIdEdit, resourceTypeEdit, imCodeEdit;
    private EditText orderIdEdit;
    private EditText destinationIdsEdit;
    private EditText productIdEdit;
    private EditText departCityIdEdit;
    private EditText extEdit;
    private EditText bizTypeEdit;
    private EditText pageIdEdit;
    private EditText sceneCodeEdit;
    private EditText isPreSaleEdit;
    private Button submitButton;
    private EditText providerIdEdit;
    private EditText supplierNameEdit;
    private EditText supplierPidEdit;

    /**
     * Values from the last submit; the response callback and buildExtParam read these fields when
     * the response arrives, so a second submit before then changes what a pending callback uses.
     */
    private String productId;
    private String saleCityId;
    private String shoppingId;
    private String resourceType;
    private String orderId;
    private String imCode;
    private String destinationIds;
    private String ext;
    private String departCityId;
    private String bizType;
    private String pageId;
    private String isPreSale;
    private String sceneCode;
    private String providerId;
    private String supplierName;
    private String supplierPid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_teist_robot);
        // For a guest the screen is never built: it sets the login entrance, starts the member
        // login flow asynchronously and finishes, so none of the findViewById calls below run.
        if (!CtripLoginManager.isMemberLogin()) {
            Bus.callData(this, "login/setLoginEntranceForLogin");
            Bus.asyncCallData(null, "login/jumpToMemberLoginWithBlock", null, this, false, 1);
            finish();
            return;
        }

        imCodeEdit = (EditText) findViewById(R.id.imCodeEdit);
        productIdEdit = (EditText) findViewById(R.id.productIdEdit);
        shoppingIdEdit = (EditText) findViewById(R.id.shoppingIdEdit);
        orderIdEdit = (EditText) findViewById(R.id.orderIdEdit);
        resourceTypeEdit = (EditText) findViewById(R.id.resourceTypeEdit);
        saleCityIdEdit = (EditText) findViewById(R.id.saleCityIdEdit);
        departCityIdEdit = (EditText) findViewById(R.id.departCityIdEdit);
        destinationIdsEdit = (EditText) findViewById(R.id.destinationIdsEdit);
        extEdit = (EditText) findViewById(R.id.extEdit);
        bizTypeEdit = (EditText) findViewById(R.id.bizTypeEdit);
        pageIdEdit = (EditText) findViewById(R.id.pageIdEdit);
        isPreSaleEdit = (EditText) findViewById(R.id.isPreSaleEdit);
        sceneCodeEdit = (EditText) findViewById(R.id.sceneCodeEdit);
        providerIdEdit = (EditText) findViewById(R.id.providerIdEdit);
        supplierNameEdit = (EditText) findViewById(R.id.supplierNameEdit);
        supplierPidEdit = (EditText) findViewById(R.id.supplierPidEdit);

        submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is copied on every click, so an untouched field becomes an empty string,
                // never null.
                imCode = imCodeEdit.getText().toString();
                productId = productIdEdit.getText().toString();
                shoppingId = shoppingIdEdit.getText().toString();
                orderId = orderIdEdit.getText().toString();
                resourceType = resourceTypeEdit.getText().toString();
                saleCityId = saleCityIdEdit.getText().toString();
                departCityId = departCityIdEdit.getText().toString();
                destinationIds = destinationIdsEdit.getText().toString();
                ext = extEdit.getText().toString();
                bizType = bizTypeEdit.getText().toString();
                pageId = pageIdEdit.getText().toString();
                isPreSale = isPreSaleEdit.getText().toString();
                sceneCode = sceneCodeEdit.getText().toString();
                providerId = providerIdEdit.getText().toString();
                supplierName = supplierNameEdit.getText().toString();
                supplierPid = supplierPidEdit.getText().toString();

                try {
                    // The token holds a fixed version and platformId 2 plus ten form values;
                    // bizType, pageId, isPreSale and sceneCode go only into the chat URL, and
                    // supplierName and supplierPid only into ext.
                    JSONObject requestToken = new JSONObject();
                    requestToken.put("version", TourConfig.Version);
                    requestToken.put("platformId", 2);
                    requestToken.put("imCode", imCode);
                    requestToken.put("productId", productId);
                    requestToken.put("shoppingId", shoppingId);
                    requestToken.put("orderId", orderId);
                    requestToken.put("resourceType", resourceType);
                    requestToken.put("saleCityId", saleCityId);
                    requestToken.put("departCityId", departCityId);
                    requestToken.put("destinationIds", destinationIds);
                    requestToken.put("ext", ext);
                    requestToken.put("providerId", providerId);

                    JSONObject requestBody = new JSONObject();
                    // The body has exactly two members, the SOA head built with a null argument
                    // and the token object.
                    requestBody.put("head", SOABodyHeadHelper.buildRequestHead(null));
                    requestBody.put("token", requestToken);

                    // The request is asynchronous with a timeout; the toast below is posted
                    // through runOnUiThread so it shows on the UI thread whichever thread delivers
                    // the response.
                    TourServerSenderManager.asyncPostWithTimeout(TourSenderModuleCode.TOUR_NATIVE_IM, RequestUrlsEnum.IndexMD5Token,
                            requestBody.toString(), new TourHttpCallBack() {
                        @Override
                        public void onResponse(String result) {
                            // A chat is opened only when data's isNew flag reads true; any other
                            // response leaves the screen as it is.
                            String data = CommonUtils.getJsonString(result, "data");
                            if (CommonUtils.getJsonBoolean(data, "isNew")) {
                                final String tokenMd5 = CommonUtils.getJsonString(data, "tokenMD5");
                                // ext is Base64 encoded, and every value is URL encoded.
                                final String url = "ctrip://wireless/chat_customerServiceChat?isPreSale=" + Uri.encode(isPreSale)
                                        + "&sceneCode=" + Uri.encode(sceneCode) + "&bizType=" + Uri.encode(bizType) + "&pageId=" + Uri.encode(pageId)
                                        + "&ext=" + Uri.encode(buildExtParam()) + "&thirdPartytoken=" + Uri.encode(tokenMd5);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TestRobotActivity.this, url, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // The URL is opened straight from the callback, right after the
                                // toast is queued, using the activity as the context.
                                CtripH5Manager.openUrl(TestRobotActivity.this, url, null);
                            }
                        }

                        @Override
                        public void onFailure(TourHttpFailure failure) {
                            failure.getMessage();
                        }
                    });
                } catch (Exception e) {
                    // A failure while building the JSON skips the request, and the user sees
                    // nothing.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the ext value as Base64 JSON: orderInfo always has bu VAC plus each supplier field
     * that is not empty, and aiParam.orderid is added only when an order id was entered. Example:
     * providerId 12 and the rest empty gives {"orderInfo":{"bu":"VAC","supplierId":"12"}} before
     * encoding. The local ext hides the ext field, so the form's ext text goes only into the
     * token. If building fails, the result is an empty string.
     */
    private String buildExtParam() {
        String ret = "";
        try {
            JSONObject ext = new JSONObject();
            JSONObject orderInfo = new JSONObject();
            orderInfo.put("bu", "VAC");
            if(!TextUtils.isEmpty(providerId)){
                orderInfo.put("supplierId", providerId);
            }
            if(!TextUtils.isEmpty(supplierName)){
                orderInfo.put("supplierName", supplierName);
            }
            if(!TextUtils.isEmpty(supplierPid)){
                orderInfo.put("supplierPid", supplierPid);
            }
            ext.put("orderInfo", orderInfo);
            if(!TextUtils.isEmpty(orderId)){
                JSONObject aiParam = new JSONObject();
                aiParam.put("orderid", orderId);
                ext.put("aiParam", aiParam);
            }
            // NO_WRAP keeps the encoded text on one line, without newlines.
            ret = Base64.encodeToString(ext.toString().getBytes(), Base64.NO_WRAP);
        }catch (Exception e){
            e.printStackTrace();
        }
        return ret;
    }
}
