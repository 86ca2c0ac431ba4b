/*
 * Runs a tour customer-service chat screen that either opens the IM chat fragment at once or, when
 * the "robot" extra is "robot2", first shows a robot question-and-answer screen and queues the
 * user for a human advisor. After a login check, initViews picks the path; robot2 either asks the
 * server for an advisor immediately or starts the timed advisor poll, depending on when the last
 * hand-off to a person succeeded. Advisor responses update shared fields (eventId, processorUid,
 * productInfo, queueTips), and while a queue message is returned the request repeats every two
 * seconds on a single-thread executor. The robot screen keeps its conversation in menuList, which
 * MenuAdapter2 renders, and typed questions, menu taps and server answers all append to that list.
 * Once an advisor id is known, startChat reads the intent extras, merges product display data and
 * adds CTSingleChatFragment.
 */
package ctrip.android.tour.im.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSON;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.bus.Bus;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.fragment.BaseFragment;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.tour.R;
import ctrip.android.tour.business.config.TourConfig;
import ctrip.android.tour.business.sender.BaseSend;
import ctrip.android.tour.im.adapter.MenuAdapter2;
import ctrip.android.tour.im.callback.ChatMenuCallBack;
import ctrip.android.tour.im.fragment.CTSingleChatFragment;
import ctrip.android.tour.im.model.MenuInfoDTO;
import ctrip.android.tour.im.model.ProductInfo;
import ctrip.android.tour.im.model.SummaryInfo;
import ctrip.android.tour.im.model.VisaRobotModel;
import ctrip.android.tour.im.sender.AdvisorEventSend;
import ctrip.android.tour.im.sender.EventOperateSend;
import ctrip.android.tour.im.sender.MenuAnswerSender;
import ctrip.android.tour.im.sender.MenuQuestionQuery;
import ctrip.android.tour.im.sender.RobotQuestionSender;
import ctrip.android.tour.im.utils.CommonUtils;
import ctrip.android.tour.im.utils.LoginHelper;
import ctrip.android.tour.util.TourTrackUtil;
import ctrip.android.tour.util.abtest.TourABTestUtil;
import ctrip.android.tour.util.cache.TourSharedPreferencesUtil;
import ctrip.business.login.CtripLoginManager;
import ctrip.business.messagecenter.messageview.CtripMessageBox;
import ctrip.foundation.util.UBTLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Passed to MenuAdapter2 as its ChatMenuCallBack; robotOnClick and menuOnClick below are where
 * taps on robot-screen list items arrive.
 */
public class CTSingleChatActivity extends BaseActivity implements
    ChatMenuCallBack {

  // 碎片切换处理
  private FragmentTransaction fragmentTransaction;
  private Stack<BaseFragment> fragmentStack = new Stack<>();

  private String comeFrom = "";
  private String back = "";
  private String chatFromOfflinePush = "";
  private String nickname = "";
  /**
   * Id of the chat partner handed to the fragment; createChatFragment finishes the activity when
   * it is still empty, so readIntentExtras must set it first.
   */
  private String uid = "";
  private String homeUrl = "";
  /**
   * Filled by readIntentExtras, where a missing extra or an explicit 0 both become 4.
   */
  private int bizType;
  private String gid = "";
  private String textTitle = "";
  private String textDesc = "";
  private String style = "";
  private String urlAvatar = "";
  private String jumpUrl = "";

  private String isCounselor = "";

  private String banner = "";
  private String mateListUrl = "";
  private String uri = "";
  private String robotType = "";
  private String destinationId;

  /**
   * Advisor id from the latest advisor-event response; an empty value or the literal text "null"
   * means nobody is assigned yet. On robot paths it becomes the chat uid.
   */
  private String processorUid;
  /**
   * Read from the "productId" key of the Uri JSON only on the robot2 path; on other paths it keeps
   * its default of 0 and is still sent with dialogs and traces.
   */
  private int productId;
  private String sbu_type;

  // 是否是机器人
  private boolean isRobot;

  /**
   * Set only on the first-time robot2 path and cleared by startChat; onDestroy calls exitPage when
   * the page closes while it is still set.
   */
  private boolean needAdvisorQuery = false;


  // 产品线
  private int businessType;
  // 业务场景
  private int taskCode = 0;
  private CtripMessageBox messageBox;
  private RelativeLayout messageBoxLayout;
  /**
   * Latest "eventID" returned by any advisor request; later polls pass it back to the server and
   * cancelAdvisorEvent uses it to leave the queue.
   */
  private long eventId;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Exceptions anywhere in setup are only printed, so the activity stays open in whatever state
    // it had reached.
    try {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.tour_imsdk_chat_new_activity);

      // A logged-out user never gets chat state: the login entrance is set, member login is opened
      // asynchronously and this page finishes.
      if (!CtripLoginManager.isMemberLogin()) {
        Bus.callData(CTSingleChatActivity.this,
            "login/setLoginEntranceForLogin");
        Bus.asyncCallData(
            null,
            "login/jumpToMemberLoginWithBlock",
            null,
            new Object[]{CTSingleChatActivity.this, false, 1});
        finish();

      } else {
        // A fresh random id per activity instance, sent with every robot and advisor request and
        // every trace so the server can group them.
        this.dialogId = UUID.randomUUID().toString();

        // 关闭自动弹出输入法
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The message box views must be looked up before any path can reach startChat, because the
        // fragment's visibility callback uses them.
        initMessageBox();
        initViews();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Selects the entry path from the "robot" extra: only "robot2" runs the robot and advisor flow,
   * while any other value, empty included, goes straight to startChat.
   */
  private void initViews() {
    robotContainer = (RelativeLayout) findViewById(R.id.ai_container);
    // 选择对话模式
    uri = getIntent().getStringExtra("Uri");
    robotType = getIntent().getStringExtra("robot");


    // 回到首页按钮
    View homeLayout = findViewById(R.id.home_container);
    homeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        exitPage();
      }
    });
    if (!TextUtils.isEmpty(robotType)) {
      if (robotType.equals("robot2")) {
        // In a test build that is not an automation package, the raw Uri JSON is shown in a dialog
        // before the flow continues.
        if (Env.isTestEnv() && !ctrip.android.basebusiness.env.Package.isAutomationPackage()) { // 测试环境弹窗判断
          CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
              uri, 2, 0L, productId);
        }
        Map<String, Object> traceMap = new HashMap<>();
        traceMap.put("cttour_chat_robot_v2", uri);
        TourTrackUtil.logTrace("TOUR_CHAT_ROBOT_V2", traceMap);
        // The executor exists only on the robot2 path; every two-second poll in this class is
        // scheduled on it.
        backgroundExecutor = Executors.newSingleThreadExecutor();

        productId = CommonUtils.getJsonInt(
            uri, "productId");
        robotContainer.setVisibility(View.VISIBLE);

        // 距上次成功转人工超过一小时时重新请求客服
        boolean isFirstRobot2 = false;
        try {
          // The stored value defaults to 0L, so a user who has never reached an advisor gets a
          // very large difference and takes the first-time branch; a failed read or cast lands in
          // the catch and does the same.
          long lastQueueSuc = (Long) TourSharedPreferencesUtil.get(
              CTSingleChatActivity.this,
              LoginHelper.getUserId()
                  + "_cttour_chat_peopletime", 0L);

          // 3600000 ms is one hour. Example: a success stored 40 minutes ago gives 2,400,000,
          // which is not greater, so isFirstRobot2 stays false and the timed poll is used instead.
          if (System.currentTimeMillis() - lastQueueSuc > 3600000) {
            isFirstRobot2 = true;
          }
        } catch (Exception e) {
          e.printStackTrace();
          isFirstRobot2 = true;
        }

        // First-time users get a direct advisor query whose response may switch to the robot menu;
        // returning users skip it and wait for a person at once.
        if (isFirstRobot2) {
          needAdvisorQuery = true;
          // 显示菊花图
          showLoadingDialog();
          // 初始化等待遮罩层
          initWaitDialog();
          requestAdvisorEvent(false, "GetAdvisorEventV2", 0L);
        } else {
          // 显示菊花图
          showLoadingDialog();
          // isTransfer is false, so the poll dismisses the loading dialog rather than storing a
          // hand-off timestamp when an advisor is found.
          startAdvisorWait(false);
        }
      } else {
        startChat();
      }
    } else {
      startChat();
    }
  }

  private void initMessageBox() {
    messageBox = (CtripMessageBox) findViewById(R.id.chat_single_messagebox);
    messageBoxLayout = (RelativeLayout) findViewById(R.id.message_container);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  public interface VisibilityListener {
    //消息盒子是否应该显示，true 显示，false 隐藏
    public void onVisibilityChange(boolean shouldVisable);
  }

  /**
   * Given to the chat fragment in createChatFragment; every request to show the box re-initializes
   * and refreshes it before its container becomes visible, while hiding only collapses the
   * container.
   */
  VisibilityListener visibilityCallback = new VisibilityListener() {
    @Override
    public void onVisibilityChange(boolean shouldVisable) {
      if (shouldVisable) {
        showMessageBox();
        messageBoxLayout.setVisibility(View.VISIBLE);
      } else {
        messageBoxLayout.setVisibility(View.GONE);
      }
    }
  };

  private void showMessageBox() {
    messageBox.initBox(this, CtripMessageBox.MessageBoxType.Normal, "robot_groupchat", null, null);
    messageBox.refresh();
    setupMessageBox(messageBox);
  }

  /**
   * Styling failures are printed and ignored so they cannot stop the box from showing; the icon
   * gets a fixed colour and centred gravity.
   */
  private void setupMessageBox(CtripMessageBox messageBox) {
    try {

      messageBox.setIconColor(Color.parseColor("#666666"));
      messageBox.setGravity(Gravity.CENTER);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Common end of every path: hides the robot screen and clears needAdvisorQuery. readIntentExtras
   * runs after processorUid and productInfo are set because it copies them into uid and the
   * display fields.
   */
  private void startChat() {
    robotContainer.setVisibility(View.GONE);
    needAdvisorQuery = false;

    updateUserInfo();
    readIntentExtras();

    createChatFragment();
  }

  /**
   * Asks the server for an advisor for this dialog; isTransfer and action are carried into retries
   * and queue polls so the follow-up request matches the first one.
   */
  private void requestAdvisorEvent(final boolean isTransfer,
                                   final String action, final long eventID) {
    // After onDestroy clears isActive, no new request is sent, which ends the poll chain.
    if (isActive) {
      AdvisorEventSend.obtain(uri,
          isTransfer, action, eventID, dialogId).sendRequest(new BaseSend.CallBackObject() {
        @Override
        public void CallbackFunction(final boolean status, final Object obj) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (status) {
                try {

                  // The useful payload is the "data" string inside the response JSON; a response
                  // without that key throws and is reported as a network error below.
                  String response =  new JSONObject(obj.toString()).getString("data");
                  if (!TextUtils.isEmpty(response)) {
                    final String summaryInfoStr = CommonUtils
                        .getJsonString(response, "summaryInfo");
                    SummaryInfo summaryInfo = null;
                    if (!TextUtils.isEmpty(summaryInfoStr)) {
                      summaryInfo = JSON.parseObject(summaryInfoStr, SummaryInfo.class);
                    }

                    String productInfoStr = CommonUtils
                        .getJsonString(response, "productInfo");
                    // eventId is stored before any branch so that a queue poll below sends the
                    // event this response created.
                    eventId = CommonUtils
                        .getJsonLong(response,
                            "eventID");
                    if (!TextUtils.isEmpty(productInfoStr)) {
                      productInfo = JSON.parseObject(productInfoStr, ProductInfo.class);
                    }
                    // Kept for requestRobotMenu, which sends it with the menu query.
                    destinationInfoList = CommonUtils.getJsonString(response, "destinationInfoList");
                    applySummaryInfo(summaryInfo, productInfo);

                    boolean isSelfMenu = CommonUtils
                        .getJsonBoolean(response,
                            "isSelfMenu");

                    // A self-menu response switches to the robot screen and does not assign an
                    // advisor.
                    if (isSelfMenu) {
                      initInputViews(2);

                    } else {
                      processorUid = CommonUtils
                          .getJsonString(response,
                              "processorUID");
                      // The server may send the text "null" instead of omitting the field, so both
                      // forms count as no advisor.
                      if (!TextUtils.isEmpty(processorUid) && !processorUid.equals("null")) {
                        // 处理人存在，可以进入聊天
                        // 关闭等待进度条
                        loadingDialog.dismiss();
                        queueTips = "";
                        startChat();
                      } else {
                        // 处理人不存在，需要排队
                        final String serviceInfo = CommonUtils.getJsonString(response, "outServiceInfo");
                        queueTips = CommonUtils
                            .getJsonString(serviceInfo, "queueTips");
                        if (!TextUtils.isEmpty(queueTips) && !queueTips.equals("null")) {
                          queueTextView.setText(queueTips);

                          // 2s 轮询一次
                          Runnable queueRun = new Runnable() {
                            @Override
                            public void run() {
                              try {
                                Thread.sleep(2 * 1000);
                                if (isActive) {
                                  requestAdvisorEvent(isTransfer, "QueryAdvisorEventResult", eventId);
                                }
                              } catch (Exception e) {
                                e.printStackTrace();
                              }
                            }
                          };
                          // The executor has one thread, so polls run one after another and never
                          // overlap.
                          backgroundExecutor.execute(queueRun);
                        } else {
                          queueTips = "";
                          // 关闭等待进度条
                          if (loadingDialog != null) {
                            loadingDialog.dismiss();
                          }

                          // With no advisor and no queue, the user is out of service or the
                          // service is busy: isInService picks a dialog that offers the retail
                          // phone if the product has one, otherwise a plain confirm dialog.
                          boolean isInService = CommonUtils.getJsonBoolean(serviceInfo, "isInService");
                          String tips = CommonUtils.getJsonString(serviceInfo, "tips");

                          if (isInService) {
                            if (productInfo != null) {
                              String retailPhone = productInfo
                                  .getRetailPhone();
                              if (!TextUtils
                                  .isEmpty(retailPhone)) {
                                CommonUtils.showExitDialog(CTSingleChatActivity.this,
                                    tips, retailPhone, 1, 0L, productId);

                              } else {
                                CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                                    tips, 0, 0L, productId);
                              }
                            } else {
                              CommonUtils.showConfirmDialog(CTSingleChatActivity.this, tips,
                                  0, 0L, productId);
                            }

                            // The unsubscribe log records 1 for in-service and 0 for
                            // out-of-service cases.
                            CommonUtils.logUnsubscribe(uri, 1, "s");
                          } else {
                            CommonUtils.logUnsubscribe(uri, 0, "s");
                            CommonUtils.showConfirmDialog(CTSingleChatActivity.this, tips,
                                0, 0L, productId);
                          }
                        }
                      }
                    }
                  } else {
                    if (loadingDialog.isShowing()) {
                      loadingDialog.dismiss();
                    }
                    CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                        "网络异常，请重试！", 0, 0L, productId);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                  if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                  }
                  CommonUtils.showConfirmDialog(
                      CTSingleChatActivity.this,
                      "网络异常，请重试！", 0, 0L, productId);
                }
              } else {
                try {
                  // retryCount is never reset, so the limit covers all failures in this activity:
                  // the first and second failures resend the same request, and the third shows the
                  // network error.
                  retryCount++;
                  if (retryCount < 3) {
                    requestAdvisorEvent(isTransfer, action, eventID);
                  } else {
                    if (loadingDialog.isShowing()) {
                      loadingDialog.dismiss();
                    }
                    CommonUtils.showConfirmDialog(
                        CTSingleChatActivity.this,
                        "网络异常，请重试！", 0, 0L, productId);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            }
          });

        }
      });
    }
  }

  /**
   * A null summary leaves the previous product line, scene, robot flag and sbu type unchanged;
   * these values feed the transfer-button rules and every trace.
   */
  private void applySummaryInfo(SummaryInfo summaryInfo,
                                ProductInfo productInfo) {
    if (summaryInfo != null) {
      businessType = summaryInfo.getProductLine();
      taskCode = summaryInfo.getScene();
      isRobot = summaryInfo.isRobot();
      sbu_type = summaryInfo.getSbuType();
    }
  }

  private int askTimes = 0;

  /**
   * Builds the robot screen: input box, answer list and send handling, then loads the robot menu.
   * It must run after applySummaryInfo, because the transfer button depends on businessType,
   * taskCode and isRobot.
   */
  private void initInputViews(int menu) {
    startTime = System.currentTimeMillis();
    loadingLayout = (LinearLayout) findViewById(R.id.ll_loading);
    transferLayout = (RelativeLayout) findViewById(R.id.transfer_container);

    if (menu == 1) {
      if ((businessType == 4 || businessType == 1 || businessType == 2)
          && taskCode == 1) {

        doubleCheckExit = true;

        // Variant "A" of the experiment hides the transfer button; any other result, empty
        // included, shows it.
        if ("A".equals(TourABTestUtil.getABTestResultByExpCode("170111_vav_jqrhf"))) {
          transferLayout.setVisibility(View.GONE);
        } else {
          transferLayout.setVisibility(View.VISIBLE);
        }
      } else if (isRobot) {
        transferLayout.setVisibility(View.VISIBLE);
      } else {
        transferLayout.setVisibility(View.GONE);

      }
    } else {
      if (isRobot) {
        transferLayout.setVisibility(View.VISIBLE);
      } else {
        transferLayout.setVisibility(View.GONE);
      }
    }

    // 输入框
    inputEdit = (EditText) findViewById(R.id.message_input);
    sendButton = (Button) findViewById(R.id.send_btn);
    inputEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Before each edit the list jumps to a fixed position of 130.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            chatListView.setSelection(130);

          }
        });
      }

      @Override
      public void afterTextChanged(final Editable editable) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The send button shows only while the box contains text.
            if (TextUtils.isEmpty(editable.toString())) {
              sendButton.setVisibility(View.GONE);
            } else {
              sendButton.setVisibility(View.VISIBLE);
            }
            // At 300 characters or more a limit toast appears; the text itself is not cut here.
            if (null != editable && editable.toString().length() >= 300) {
              Toast.makeText(CTSingleChatActivity.this, R.string.im_imkit_chat_input_max_limit, Toast.LENGTH_LONG).show();
            }
          }
        });
      }
    });

    // 列表
    chatListView = (ListView) findViewById(R.id.answer_list);
    // The adapter shares menuList, so code that appends must call notifyDataSetChanged before the
    // row appears.
    menuAdapter = new MenuAdapter2(CTSingleChatActivity.this, menuList,
        CTSingleChatActivity.this);
    chatListView.setAdapter(menuAdapter);

    chatListView.setSelection(menuList.size());
    // Touching the list hides the keyboard; returning false lets the list still scroll and handle
    // the touch.
    chatListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        hideKeyboard();
        return false;
      }
    });

    // 点击发送
    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Trimmed text is checked, so input made only of spaces gets the "please enter your
        // question" toast.
        final String inputQuestion = inputEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(inputQuestion)) {
          // Typing "转人工" or its traditional form "轉人工" (transfer to a person) skips the robot and
          // starts waiting for an advisor.
          if (inputQuestion.equals("转人工")
              || inputQuestion.equals("轉人工")) {
            inputEdit.setText("");
            inputEdit.setHint("对答案不满意可以重新提问哦");
            // 转人工
            startAdvisorWait(true);
          } else {
            lastQuestion = inputQuestion;

            MenuInfoDTO question = new MenuInfoDTO();
            // Type 51 marks a user bubble; every user question in this class is added with it.
            question.setType(51);
            question.setQuestion(inputQuestion);
            question.setTime(System.currentTimeMillis());
            menuList.add(question);
            menuAdapter.notifyDataSetChanged();
            chatListView.setSelection(menuList.size());
            inputEdit.setText("");
            inputEdit.setHint("对答案不满意可以重新提问哦");

            // The loading dialog is reused as the robot's thinking indicator by changing its text
            // before showing it.
            queueTextView.setText("游游正在努力思考哦");

            // 弹出新的对话框
            loadingDialog.show();
            askTimes++;
            RobotQuestionSender.createWithParams(inputQuestion, askTimes, uri, robotType, businessType, taskCode, dialogId)
                .requestQuestion(new BaseSend.CallBackObject() {
                  @Override
                  public void CallbackFunction(final boolean status, final Object obj) {
                    try {
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          // The indicator is dismissed on every reply, success or failure, before
                          // the result is used.
                          loadingDialog.dismiss();
                          if (status) {
                            boolean isTransfer = CommonUtils.getJsonBoolean(obj.toString(), "transferFlag");
                            askTimes = CommonUtils.getJsonInt(obj.toString(), "askTimes");
                            String menus = CommonUtils.getJsonString(obj.toString(), "result");

                            // A reply that asks for a transfer is traced and moves straight to the
                            // advisor wait without showing its answer.
                            if (isTransfer) {
                              // 追踪转人工
                              Map<String, Object> traceMap = new HashMap<>();
                              traceMap.put("yn_ai", "1");
                              traceMap.put("question", lastQuestion);
                              traceMap.put("menuid", "-1");
                              traceMap.put("yn_rep", "1");
                              traceMap.put("productid", productId);
                              traceMap.put("time", System.currentTimeMillis() / 1000);
                              traceMap.put("dialogid", dialogId);
                              traceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
                              traceMap.put("sbu_type", sbu_type);
                              traceMap.put("sceneid", taskCode);
                              traceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
                              traceMap.put("type", "s");
                              TourTrackUtil.logTrace("c_pkg_taim_menupage_app", traceMap);

                              startAdvisorWait(true);

                            } else {
                              if (!TextUtils.isEmpty(menus)) {
                                // 解析menus
                                addRobotAnswer(isTransfer, menus);
                              }
                            }
                          } else {
                            // On failure the sender delivers a ready-made MenuInfoDTO, which is
                            // appended as a normal row.
                            MenuInfoDTO error = (MenuInfoDTO) obj;
                            menuList.add(error);
                            chatListView.setSelection(menuList.size());
                            menuAdapter.notifyDataSetChanged();

                          }
                        }
                      });
                    } catch (Exception e) {
                      e.printStackTrace();
                    }
                  }
                });


          }
        } else {
          Toast.makeText(CTSingleChatActivity.this, "请输入您的问题！", Toast.LENGTH_SHORT).show();
        }
      }
    });
    // 请求机器人菜单
    requestRobotMenu();
  }

  /**
   * Turns the robot's answer array into one list row. An empty or unparsable array adds nothing;
   * one entry is a plain answer, and several entries give an answer plus related questions.
   */
  private void addRobotAnswer(boolean isTransfer, String menus) {
    List<VisaRobotModel> result = JSON.parseArray(
        menus, VisaRobotModel.class);
    if (result != null && result.size() > 0) {
      MenuInfoDTO answer = new MenuInfoDTO();

      final int len = result.size();
      // A single answer uses type 52 (text only) unless a transfer is requested; then type 53 adds
      // a one-item submenu with the "转人工服务" option.
      if (len == 1) {

        // 无问他看，显示机械人问题，转人工按钮
        answer.setTitle(result.get(0).getAnswer());
        answer.setTime(System.currentTimeMillis());
        answer.setAid(result.get(0).getAid());

        if (!isTransfer) {
          answer.setType(52);


        } else {
          answer.setType(53);
          answer.setArtificialFlag(2);

          List<MenuInfoDTO> transferMenuList = new ArrayList<>();
          MenuInfoDTO transferMenu = new MenuInfoDTO();
          transferMenu.setQuestion("转人工服务");
          transferMenu.setJudgeVisaPeopleService(true);
          transferMenu.setTime(System.currentTimeMillis());
          // artificialFlag 1 is what robotOnClick and menuOnClick check to send a tap to the
          // advisor wait instead of answering it.
          transferMenu.setArtificialFlag(1);
          transferMenu.setYouFlag(false);
          transferMenu.setAid("10001");
          transferMenuList.add(transferMenu);

          answer.setSubMenuList(transferMenuList);
        }
      } else if (len > 1) {

        // 有问他看，显示有问他看的菜单，转人工按钮
        answer.setType(53);
        answer.setTitle(result.get(0).getAnswer());
        answer.setTime(System.currentTimeMillis());
        answer.setAid(result.get(0).getAid());
        answer.setArtificialFlag(2);
        answer.setYouFlag(true);
        List<MenuInfoDTO> relateMenuList = new ArrayList<>();
        // With two or three results every entry, the first included, becomes a related question;
        // e.g. three results give three items, while four give items 1 to 3, because the first is
        // already the title.
        if (len <= 3) { // 有问他看不多于3条，只显示有问他看信息
          for (VisaRobotModel info : result) {
            MenuInfoDTO selection = new MenuInfoDTO();
            selection.setAnswer(info.getAnswer());
            selection.setQuestion(info
                .getStdQuestion());
            selection.setMenuLevel(2);
            selection.setAid(info.getAid());
            selection.setArtificialFlag(2);
            relateMenuList.add(selection);
          }

        } else {
          for (int i = 1; i < len; i++) {
            MenuInfoDTO selection = new MenuInfoDTO();
            selection.setAnswer(result.get(i).getAnswer());
            selection.setQuestion(result.get(i)
                .getStdQuestion());
            selection.setAid(result.get(i).getAid());
            selection.setMenuLevel(2);
            selection.setArtificialFlag(2);
            relateMenuList.add(selection);
          }
        }
        // When a transfer is requested, the transfer option is added after the related questions,
        // as the last item.
        if (isTransfer) {
          MenuInfoDTO transferMenu = new MenuInfoDTO();
          transferMenu.setQuestion("转人工服务");
          transferMenu.setJudgeVisaPeopleService(true);
          transferMenu.setTime(System.currentTimeMillis());
          transferMenu.setArtificialFlag(1);
          transferMenu.setAid("10001");
          relateMenuList.add(transferMenu);
        }
        answer.setSubMenuList(relateMenuList);
      }
      // Appended last and then scrolled to the end, so the newest answer is visible.
      menuList.add(answer);
      chatListView.setSelection(menuList.size());
      menuAdapter.notifyDataSetChanged();
    }

  }

  // 加载机器人菜单
  private void requestRobotMenu() {
    // Loads the robot's top-level menu. A failed first attempt or an empty menu falls back to
    // waiting for an advisor on robot2; a failed second attempt shows the network error.
    UBTLogUtil.logPageView("vac_im_robot_qa", null);
    // Counted before sending, so the failure branch sees 1 on the first request and 2 on the
    // second.
    menuRequestCount++;
    // 请求机器人菜单
    MenuQuestionQuery menuQuestionQuery = MenuQuestionQuery.createWithParams(uri, businessType, taskCode, destinationInfoList, dialogId, productId);
    menuQuestionQuery.requestMenuQuestions(new BaseSend.CallBackObject() {
      @Override
      public void CallbackFunction(boolean result, final Object obj) {
        runOnUiThread(new Runnable() {

          @Override
          public void run() {
            try {
              if (result) {
                MenuInfoDTO menuInfo = (MenuInfoDTO) obj;
                if (menuInfo != null) {
                  // The loading dialog stays up until a menu arrives, so the user sees no empty
                  // robot screen.
                  loadingDialog.dismiss();
                  // 追踪
                  Map<String, Object> traceMap = new HashMap<>();
                  traceMap.put("productid", productId);
                  traceMap.put("time", System.currentTimeMillis() / 1000);
                  traceMap.put("type", "s");
                  traceMap.put("dialogid", dialogId);
                  traceMap.put("imcode",
                      CommonUtils.getJsonInt(uri, "IMCode"));
                  traceMap.put("sbu_type", sbu_type);
                  traceMap.put("sceneid", taskCode);
                  TourTrackUtil.logTrace("c_pkg_taim_loading_app", traceMap);

                  // 显示机器人菜单
                  loadingLayout.setVisibility(View.VISIBLE);

                  // 文字消息
                  MenuInfoDTO robotMenuTip = new MenuInfoDTO();
                  // Three rows are added in order: a type 50 tip row, a fixed greeting as a type
                  // 52 answer, then the menu itself.
                  robotMenuTip.setType(50);
                  robotMenuTip.setTime(System.currentTimeMillis());
                  menuList.add(robotMenuTip);

                  MenuInfoDTO botMessage = new MenuInfoDTO();
                  botMessage.setType(52);
                  botMessage
                      .setTitle("论优惠途悦最实惠，丰富旅游产品总有一款适合您，客服游游竭诚为您服务！");
                  botMessage.setTime(System.currentTimeMillis());
                  menuList.add(botMessage);

                  menuList.add(menuInfo);

                  menuAdapter.notifyDataSetChanged();
                  chatListView.setSelection(menuList.size());
                } else {
                  // A successful but empty menu means the robot has nothing to offer, so robot2
                  // queries for an advisor directly.
                  if ("robot2".equals(robotType)) {
                    // 等待客服
                    queryAdvisorEvent("GetAdvisorEventV2",
                        0L);
                  }
                }
              } else {
                // Only the first failure falls back to the advisor query, and only the second
                // shows the error; a third or later failure is silent.
                if (menuRequestCount == 1) {
                  // 请求失败，直接等待客服
                  if ("robot2".equals(robotType)) {
                    // 等待客服
                    queryAdvisorEvent("GetAdvisorEventV2",
                        0L);
                  }
                }
                if (menuRequestCount == 2) {
                  loadingDialog.dismiss();
                  CommonUtils.showConfirmDialog(
                      CTSingleChatActivity.this,
                      "网络异常，请重试！", 0, 0L, productId);
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }

          }
        });
      }
    });
  }

  // 查询客服信息
  private void queryAdvisorEvent(final String action, final long eventID) {
    // Same advisor query as requestAdvisorEvent but always marked as a transfer, without summary
    // parsing or retry: any failure shows the network error at once. Queue tips poll every two
    // seconds with the latest eventId while isActive stays true.
    if (isActive) {
      AdvisorEventSend.obtain(uri,
          true, action, eventID, dialogId).sendRequest(new BaseSend.CallBackObject() {
        @Override
        public void CallbackFunction(final boolean status, final Object obj) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              try {
                // get product info
                if (status) {
                  try {
                    // 将响应格式化为JSON
                    String response = new JSONObject(obj.toString()).getString("data");
                    if (!TextUtils.isEmpty(response)) {
                      String productInfoStr = CommonUtils.getJsonString(
                          response, "productInfo");
                      if (!TextUtils.isEmpty(productInfoStr)) {
                        productInfo = JSON.parseObject(productInfoStr, ProductInfo.class);
                      }

                      // eventId and processorUid are overwritten by each response, so the next
                      // poll and startChat see the newest values.
                      eventId = CommonUtils.getJsonLong(response, "eventID");
                      processorUid = CommonUtils.getJsonString(response, "processorUID");
                      if (!TextUtils.isEmpty(processorUid) && !processorUid.equals("null")) {

                        loadingDialog.dismiss();
                        queueTips = "";

                        startChat();
                      } else {
                        // 客服离线
                        final String serviceInfo = CommonUtils.getJsonString(
                            response, "outServiceInfo");
                        queueTips = CommonUtils.getJsonString(serviceInfo, "queueTips");
                        if (!TextUtils.isEmpty(queueTips) && !queueTips.equals("null")) {
                          queueTextView.setText(queueTips);
                          // The poll sleeps on the executor and then calls this method again; the
                          // callback returns to the UI thread for every view change.
                          Runnable queueRun = new Runnable() {
                            @Override
                            public void run() {
                              try {
                                Thread.sleep(2 * 1000);
                                if (isActive) {
                                  queryAdvisorEvent("QueryAdvisorEventResult", eventId);
                                }
                              } catch (Exception e) {
                                e.printStackTrace();
                              }
                            }
                          };
                          backgroundExecutor.execute(queueRun);
                        } else {
                          queueTips = "";
                          loadingDialog.dismiss();
                          boolean isInService = CommonUtils.getJsonBoolean(serviceInfo, "isInService");
                          String tips = CommonUtils.getJsonString(serviceInfo, "tips");

                          if (isInService) {
                            if (productInfo != null) {
                              String retailPhone = productInfo
                                  .getRetailPhone();
                              if (!TextUtils
                                  .isEmpty(retailPhone)) {
                                CommonUtils.showExitDialog(CTSingleChatActivity.this,
                                    tips, retailPhone, 1, 0L, productId);

                              } else {
                                CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                                    tips, 0, 0L, productId);
                              }
                            } else {

                              CommonUtils.showConfirmDialog(CTSingleChatActivity.this, tips,
                                  0, 0L, productId);
                            }

                            CommonUtils.logUnsubscribe(uri, 1, "s");
                          } else {
                            CommonUtils.logUnsubscribe(uri, 0, "s");
                            CommonUtils.showConfirmDialog(CTSingleChatActivity.this, tips,
                                0, 0L, productId);
                          }
                        }
                      }
                    } else {
                      // An empty data string counts as a network failure and ends the wait.
                      loadingDialog.dismiss();
                      CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                          "网络异常，请重试！", 0, 0L, productId);
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    // 请求异常
                    loadingDialog.dismiss();
                    CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                        "网络异常，请重试！", 0, 0L, productId);
                  }
                } else { // 状态失败
                  loadingDialog.dismiss();
                  CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                      "网络异常，请重试！", 0, 0L, productId);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }

            }
          });

        }
      });
    }
  }


  /**
   * Starts true and gates the pollAdvisorEvent chain: cancel, network errors, onDestroy and the
   * final out-of-service answer clear it, and a poll that wakes to false sends nothing.
   */
  private boolean isWaitingForAdvisor = true;
  private RelativeLayout robotContainer;
  private EditText inputEdit;
  private LinearLayout loadingLayout;

  // 调接口所需参数
  private String dialogId;
  private RelativeLayout transferLayout;
  private ListView chatListView;
  private MenuAdapter2 menuAdapter;
  private Button sendButton;
  private String lastQuestion;
  /**
   * Conversation rows of the robot screen, in display order; every append runs on the UI thread
   * and is followed by notifyDataSetChanged.
   */
  private List<MenuInfoDTO> menuList = new ArrayList<>();
  /**
   * Cleared in onDestroy; every request method checks it before sending so polls stop once the
   * page is gone.
   */
  private boolean isActive = true;
  private int menuRequestCount = 0; // 请求机器人菜单的次数
  /**
   * Shared by every requestAdvisorEvent call and never reset, so its limit spans the whole
   * activity rather than one request.
   */
  private int retryCount = 0;// 请求失败的次数
  private int maxWaitSeconds = 30;
  /**
   * Single thread, created only on the robot2 path and shut down in onDestroy; all two-second
   * waits run on it.
   */
  private ExecutorService backgroundExecutor;
  private String destinationInfoList;
  /**
   * A non-empty value means the server reported a queue, and only then does cancelAdvisorEvent
   * send a cancellation.
   */
  private String queueTips;// 排队的提示语
  private TextView queueTextView;
  private Dialog loadingDialog;
  private Thread waitThread;
  private Dialog waitDialog;
  private TextView waitTipView;
  private TextView waitCancelView;
  // 退出页面时是否上报退出埋点
  private boolean doubleCheckExit = false;

  private long startTime;
  /**
   * Latest poll request, kept so the wait dialog's cancel can abort it while it is in flight.
   */
  private AdvisorEventSend advisorRequest;
  /**
   * Last product details from any advisor response; readIntentExtras copies its banner, title,
   * description, avatar and jump URL for robot2.
   */
  private ProductInfo productInfo;


  /**
   * Starts waiting for a person: shows the wait dialog if one was created, sets the waiting flag,
   * hides the keyboard and, for robot2 only, begins the poll with a fresh query and event 0.
   */
  private void startAdvisorWait(final boolean isTransfer) {
    if (waitDialog != null) {
      waitDialog.show();
      // 设置默认转人工的提示语
      if (waitTipView != null) {
        waitTipView.setText("正在为您转人工服务!");
      }
    }
    isWaitingForAdvisor = true;
    hideKeyboard();
    if ("robot2".equals(robotType)) {
      pollAdvisorEvent(isTransfer, "GetAdvisorEventV2", 0L);
    }
  }

  /**
   * Called from the executor or from a request callback, so everything is posted to the UI thread;
   * it ends the wait and closes both dialogs before the error.
   */
  private void showNetworkError() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        try {
          isWaitingForAdvisor =false;

          if (loadingDialog != null) {
            loadingDialog.dismiss();
          }
          if (waitDialog != null) {
            waitDialog.dismiss();
          }
          if (waitThread != null) {
            waitThread.interrupt();
          }
          CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
              "网络异常，请重试！", 0, 0L, productId);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * One poll step: sleeps two seconds, then queries the advisor event if still waiting and active.
   * Assignment starts the chat, queue tips schedule the next step, and out-of-service answers end
   * the wait with a dialog.
   */
  private void pollAdvisorEvent(final boolean isTransfer,
                                final String action,
                                final long eventID) {
    backgroundExecutor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          // The delay comes before the first request too, so even the first poll after
          // startAdvisorWait goes out two seconds late.
          Thread.sleep(2000);
          if (isWaitingForAdvisor && isActive) {
            advisorRequest = AdvisorEventSend.obtain(uri,
                true, action, eventID, dialogId);
            advisorRequest.sendRequest(new BaseSend.CallBackObject() {
              @Override
              public void CallbackFunction(boolean result, final Object obj) {
                // The callback thread is not assumed to be the UI thread: fields are parsed where
                // it arrives and every view change is posted through runOnUiThread.
                if (result) {
                  try {
                    String response = new JSONObject(obj.toString()).getString("data");

                    if (!TextUtils.isEmpty(response)) {
                      String productInfoStr = CommonUtils.getJsonString(
                          response, "productInfo");
                      if (!TextUtils.isEmpty(productInfoStr)) {
                        productInfo = JSON.parseObject(productInfoStr, ProductInfo.class);
                      }

                      processorUid = CommonUtils.getJsonString(response, "processorUID");

                      eventId = CommonUtils.getJsonLong(response, "eventID");
                      // An assigned advisor ends the queue, so queueTips is cleared and a later
                      // cancelAdvisorEvent sends nothing.
                      if (!TextUtils.isEmpty(processorUid) && !processorUid.equals("null")) {
                        queueTips = "";

                        // 追踪客服响应
                        Map<String, Object> traceMap = new HashMap<>();
                        traceMap.put("imcode",
                            CommonUtils.getJsonInt(uri, "IMCode"));
                        traceMap.put("sbu_type", sbu_type);
                        traceMap.put("sceneid", taskCode);
                        traceMap.put("roomid", "");
                        traceMap.put("productid",
                            CommonUtils.getJsonInt(uri, "productId"));
                        traceMap.put("time", System.currentTimeMillis() / 1000);
                        traceMap.put("dialogid", dialogId);
                        traceMap.put("orderid",
                            CommonUtils.getJsonInt(uri, "orderId"));
                        traceMap.put("advisoruid", processorUid);
                        traceMap.put("type", "s");
                        TourTrackUtil.logTrace("c_pkg_taim_rep_app", traceMap);

                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            // 关闭loading对话框
                            if (isTransfer) {
                              // A hand-off that reaches a person stores the time; initViews reads
                              // it to skip the direct query for the next hour.
                              if (isWaitingForAdvisor) {
                                TourSharedPreferencesUtil
                                    .put(CTSingleChatActivity.this,
                                        LoginHelper.getUserId()
                                            + "_cttour_chat_peopletime",
                                        System.currentTimeMillis());
                              }
                            } else {
                              if (loadingDialog != null) {
                                loadingDialog.dismiss();
                              }
                            }
                            if (waitDialog != null) {
                              waitDialog.dismiss();
                            }
                            // Clearing the flag before startChat means a second poll chain from a
                            // repeated transfer tap finds it false and cannot add a second chat
                            // fragment.
                            if (isWaitingForAdvisor) {
                              isWaitingForAdvisor = false;
                              // 进入会话
                              startChat();

                            }
                          }
                        });
                      } else {
                        // 客服离线
                        final String serviceInfo = CommonUtils.getJsonString(
                            response, "outServiceInfo");
                        queueTips = CommonUtils.getJsonString(serviceInfo, "queueTips");

                        if (!TextUtils.isEmpty(queueTips) && !queueTips.equals("null")) {
                          runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                              // Transfer waits show the queue text in the wait dialog; otherwise
                              // it goes to the loading dialog's text, if that dialog was built.
                              if (isTransfer) {
                                waitTipView.setText(queueTips);
                              } else if (queueTextView != null) {
                                queueTextView.setText(queueTips);
                              }
                              // The next step uses the eventId from this response, not the one
                              // this step was called with.
                              if (isWaitingForAdvisor) {
                                pollAdvisorEvent(isTransfer, "QueryAdvisorEventResult", eventId);
                              }
                            }
                          });
                        } else {
                          queueTips = "";
                          // 判断是否在营业时间
                          boolean isInService = CommonUtils.getJsonBoolean(
                              serviceInfo, "isInService");

                          // In service with no advisor and no queue: both dialogs close and a
                          // message is shown. For transfer waits the confirm dialog uses mode 2,
                          // for the first query mode 0, and the phone dialog mode 0 or 1
                          // respectively.
                          if (isInService) {
                            runOnUiThread(new Runnable() {

                              @Override
                              public void run() {

                                try {
                                  if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                  }
                                  if (waitDialog != null) {
                                    waitDialog.dismiss();
                                  }

                                  String tips = CommonUtils.getJsonString(serviceInfo, "tips");
                                  if (!isTransfer) {
                                    if (productInfo != null) {
                                      String retailPhone = productInfo
                                          .getRetailPhone();

                                      if (!TextUtils
                                          .isEmpty(retailPhone)) {

                                        CommonUtils
                                            .showExitDialog(CTSingleChatActivity.this,

                                                tips,
                                                retailPhone,
                                                1, 0L, productId);
                                      } else {
                                        CommonUtils
                                            .showConfirmDialog(CTSingleChatActivity.this,
                                                tips,
                                                0, 0L, productId);
                                      }
                                    } else {
                                      CommonUtils.showConfirmDialog(
                                          CTSingleChatActivity.this,
                                          tips, 0,
                                          0L, productId);
                                    }
                                  } else {

                                    // 转人工提示语获取条件
                                    if (productInfo != null) {
                                      String retailPhone = productInfo
                                          .getRetailPhone();
                                      if (!TextUtils
                                          .isEmpty(retailPhone)) {
                                        CommonUtils
                                            .showExitDialog(CTSingleChatActivity.this,
                                                tips,
                                                retailPhone, 0, 0L, productId);
                                      } else {
                                        CommonUtils.showConfirmDialog(
                                            CTSingleChatActivity.this,
                                            tips,
                                            2, 0L, productId);
                                      }

                                    } else {
                                      CommonUtils.showConfirmDialog(
                                          CTSingleChatActivity.this,
                                          tips, 2,
                                          0L, productId);
                                    }
                                  }
                                  // The flag is cleared only after the dialog has been shown on
                                  // the UI thread; in the out-of-service branch below it is
                                  // cleared right away.
                                  isWaitingForAdvisor = false;
                                } catch (Exception e) {
                                  e.printStackTrace();
                                }
                              }

                            });
                            CommonUtils.logUnsubscribe(uri, 1, "s");
                          } else {
                            CommonUtils.logUnsubscribe(uri, 0, "s");
                            // Cleared before the UI post so no further poll can start while the
                            // dialog is being built.
                            isWaitingForAdvisor = false;

                            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                try {
                                  if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                  }
                                  if (waitDialog != null) {
                                    waitDialog.dismiss();
                                  }

                                  String tips = CommonUtils.getJsonString(serviceInfo, "tips");
                                  if (!isTransfer) {
                                    CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                                        tips, 0,
                                        0L, productId);
                                  } else {


                                    CommonUtils.showConfirmDialog(CTSingleChatActivity.this,
                                        tips, 2,
                                        0L, productId);
                                  }
                                } catch (Exception e) {
                                  e.printStackTrace();
                                }
                              }
                            });


                          }
                        }
                      }

                    } else {
                      // 数据为空，重新轮询
                      pollAdvisorEvent(isTransfer, action, eventID);
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    // 显示异常信息
                    showNetworkError();
                  }
                } else {
                  // 显示异常信息
                  showNetworkError();
                }

              }

            });
          }
        } catch (Exception e) {
          e.printStackTrace();
          // 显示异常信息
          showNetworkError();
        }
      }
    });
  }

  // 输入法的关闭操作
  private void hideKeyboard() {
    // The manager is fetched on the calling thread, but the hide itself is posted to the UI
    // thread, so this can be called from any thread.
    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        // 隐藏输入法
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            && getCurrentFocus() != null) {
          // Hides only when a view has focus and the window's whole soft-input mode value is not
          // STATE_HIDDEN; without a focused view there is no token to pass.
          imm.hideSoftInputFromWindow(getCurrentFocus()
              .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        }
      }
    });
  }

  /**
   * Builds and shows a new loading dialog on each call, replacing loadingDialog and rebinding
   * queueTextView to the new dialog's text view.
   */
  private void showLoadingDialog() {
    try {
      LayoutInflater inflater = (LayoutInflater) this
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View loading = inflater.inflate(R.layout.tour_imsdk_list_loading, null);
      loadingDialog = new Dialog(this, R.style.tour_chat_loading_dialog);
      loadingDialog.addContentView(loading, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      queueTextView = (TextView) loading.findViewById(R.id.tour_imsdk_chat_loading_text);
      ImageView cancelImage = (ImageView) loading.findViewById(R.id.tour_imsdk_loading_cancel_image);
      // Closing the loading dialog by its icon or with back leaves the whole page, since nothing
      // on the robot path works without it.
      cancelImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          loadingDialog.dismiss();
          exitPage();

        }
      });
      loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          dialog.dismiss();
          exitPage();

        }
      });
      // Touches outside do not cancel it; only the icon and back end it.
      loadingDialog.setCanceledOnTouchOutside(false);
      loadingDialog.show();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Builds the full-screen transfer wait dialog without showing it; startAdvisorWait shows it. Its
   * cancel button and back both stop the poll and leave the server queue.
   */
  private void initWaitDialog() {
    try {
      waitDialog = new Dialog(this, R.style.tour_chat_loading_dialog);
      waitDialog.setContentView(R.layout.tour_imsdk_robot_advisorloading);
      WindowManager.LayoutParams params = waitDialog.getWindow()
          .getAttributes();
      params.width = WindowManager.LayoutParams.FILL_PARENT;
      params.height = WindowManager.LayoutParams.FILL_PARENT;
      waitDialog.getWindow().setAttributes(params);

      waitTipView = (TextView) waitDialog.findViewById(R.id.tour_imsdk_live_advisor_loading_text);
      waitCancelView = (TextView) waitDialog.findViewById(R.id.tour_imsdk_live_advisor_loading_cancel);

      // Order matters: the waiting flag is cleared first so a poll step that wakes during cancel
      // sends nothing, then the in-flight request is aborted and the queue cancellation sent.
      waitCancelView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          isWaitingForAdvisor = false;
          if (advisorRequest != null) {
            advisorRequest.cancelRequest();
          }
          waitDialog.dismiss();
          if (waitThread != null) {
            waitThread.interrupt();
          }
          // 发送取消排队请求
          cancelAdvisorEvent();
        }
      });

      waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          waitDialog.dismiss();
          isWaitingForAdvisor = false;

          if (advisorRequest != null) {
            advisorRequest.cancelRequest();
          }
          waitDialog.dismiss();
          if (waitThread != null) {
            waitThread.interrupt();
          }
          // 发送取消排队请求
          cancelAdvisorEvent();
        }
      });

      waitDialog.setCanceledOnTouchOutside(false);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Leaves the server queue only when queue tips were received; the field is cleared first, so the
   * next call (e.g. from onDestroy after a cancel tap) sends nothing. The response is ignored.
   */
  private void cancelAdvisorEvent() {
    if (!TextUtils.isEmpty(queueTips)) {
      queueTips = "";
      // 取消排队请求
      EventOperateSend operateRequest = EventOperateSend.obtain(eventId, dialogId);
      operateRequest.sendRequest(new BaseSend.CallBackObject() {
        @Override
        public void CallbackFunction(boolean result, Object obj) {

        }
      });
    }
  }


  // 读取参数
  private void readIntentExtras() {
    // Copies launch extras into fields for the fragment; values from advisor responses then
    // replace some of them for robot types.
    Intent intent = getIntent();
    comeFrom = intent.getStringExtra("comefrom");
    if (TextUtils.isEmpty(comeFrom)) {
      comeFrom = "";
    }
    back = intent.getStringExtra("back");
    chatFromOfflinePush = intent.getStringExtra("chat_from_offline_push");
    nickname = intent.getStringExtra("nickname");
    bizType = intent.getIntExtra("bizType", 4);
    if (bizType == 0) bizType = 4;
    // Without a robot type the uid comes from the intent; with one it comes only from
    // processorUid, so a robot type with no advisor leaves uid empty and createChatFragment then
    // finishes the page.
    if (TextUtils.isEmpty(robotType)) {
      uid = intent.getStringExtra("uid");
    } else {
      if (!TextUtils.isEmpty(processorUid)) {
        uid = processorUid;
      }
    }
    homeUrl = intent.getStringExtra("homeUrl");
    isCounselor = intent.getStringExtra("isCounselor");
    textDesc = intent.getStringExtra("textDesc");
    textTitle = intent.getStringExtra("textTitle");
    style = intent.getStringExtra("style");
    urlAvatar = intent.getStringExtra("urlAvatar");

    jumpUrl = intent.getStringExtra("jumpUrl");
    banner = intent.getStringExtra("banner");
    mateListUrl = intent.getStringExtra("mateListUrl");
    gid = intent.getStringExtra("gid");

    eventIdParam = intent.getStringExtra("event_id");
    mThreadId = intent.getStringExtra("mThreadId");
    shareMessage = intent.getParcelableExtra("chat_message_share");

    // The "robot" type takes its banner from the Uri JSON; robot2 takes the display fields from
    // productInfo when one was received.
    if ("robot".equals(robotType)) {
      banner = CommonUtils.getJsonString(uri, "banner");
    } else if ("robot2".equals(robotType)) {
      if (productInfo != null) {
        banner = productInfo.getBanner();
        textTitle = productInfo.getTitle();
        textDesc = productInfo.getDesc();
        urlAvatar = productInfo.getAvatar();
        String url = productInfo.getJumpUrl();
        if (!TextUtils.isEmpty(url)) {
          // The product's jump URL is relative and gets the H5 base URL of the current environment
          // in front; an empty one keeps the intent's jumpUrl.
          jumpUrl = (TourConfig.getInstance().GetBaseEnvH5URL() + url);
        }
      }
    }
  }

  /**
   * Adds the IM chat fragment with all collected fields as arguments; it must run after
   * readIntentExtras, because an empty uid ends the activity instead.
   */
  private void createChatFragment() {
    try {
      if (TextUtils.isEmpty(uid)) {
        CTSingleChatActivity.this.finish();
        return;
      }

      ChatActivity.Options options = new ChatActivity.Options();
      options.chatId = uid;
      options.chatFrom = "back";
      options.bizType = bizType;
      options.homeUrl = homeUrl;

      Bundle args = new Bundle();
      args.putParcelable("chat_message_share",
          shareMessage);
      args.putString("comefrom", comeFrom);
      args.putString("back", back);
      args.putString("uid", uid);
      args.putString("nickname", nickname);
      args.putString("isCounselor", isCounselor);
      args.putString("textTitle", textTitle);
      args.putString("textDesc", textDesc);
      args.putString("style", style);
      args.putString("urlAvatar", urlAvatar);
      args.putString("jumpUrl", jumpUrl);
      args.putString("banner", banner);
      args.putString("mateListUrl", mateListUrl);
      args.putString("robot", robotType);
      args.putString("Uri", uri);

      args.putString("event_id", eventIdParam);
      args.putString("mThreadId", mThreadId);
      args.putString("dialogid", dialogId);
      chatFragment = CTSingleChatFragment.newInstance(args, options);
      // The fragment reports through visibilityCallback whether the message box should show.
      chatFragment.setSingleRefreshUnread(visibilityCallback);
      fragmentTransaction = getSupportFragmentManager().beginTransaction();
      // commitAllowingStateLoss lets the add happen from a response arriving after the activity
      // state was saved, without throwing.
      fragmentTransaction
          .add(R.id.chat_container, chatFragment)
          .commitAllowingStateLoss();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void updateUserInfo() {
    ChatUserManager.updateLoginUserInfo();
  }

  private String eventIdParam;
  private String mThreadId;
  private IMMessage shareMessage;
  private CTSingleChatFragment chatFragment;


  @Override
  protected void onDestroy() {
    // Removes the fragment before super.onDestroy, then stops polling: the executor is shut down,
    // isActive and the waiting flag are cleared, and any server queue is left.
    try {
      if (chatFragment != null && fragmentTransaction != null) {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.remove(chatFragment)
            .commitAllowingStateLoss();
        chatFragment = null;
        fragmentTransaction = null;
      }
      super.onDestroy();

      // A page closed during the first-time advisor query still gets exitPage's one-time trace.
      if (needAdvisorQuery) {
        exitPage();
      }

      if (backgroundExecutor != null) {
        // shutdown lets a sleeping poll finish its sleep; isActive, cleared right after, makes
        // that task return without a request.
        backgroundExecutor.shutdown();
        backgroundExecutor = null;
      }
      isActive = false;
      isWaitingForAdvisor = false;
      cancelAdvisorEvent();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }


  /**
   * Handles a tap on an item inside a robot answer's submenu. Ordinary items show the question
   * and, after 500 ms, their answer or next submenu; an item with artificialFlag 1 starts the
   * advisor wait. An empty or null list is ignored.
   */
  @Override
  public void robotOnClick(final int position, final List<MenuInfoDTO> subMenuList) {
    if (subMenuList != null && subMenuList.size() > 0) {

      MenuInfoDTO item = subMenuList.get(position);
      final String aid = item.getAid();

      // 追踪
      Map<String, Object> traceMap = new HashMap<>();
      // Looks up the destination list under "destinationIdList" first and falls back to
      // "destnationIdList", the key as it is spelled here.
      destinationId = CommonUtils.getJsonString(uri, "destinationIdList");
      if (TextUtils.isEmpty(destinationId)) {
        destinationId = CommonUtils.getJsonString(uri, "destnationIdList");
      }


      // Any flag other than 1 is answered locally from the data already on the item; no request is
      // sent.
      if (item.getArtificialFlag() != 1) {
        // 非转人工，继续请求
        if (!TextUtils.isEmpty(aid)) {
          // Items with an aid came from a robot answer, so the trace uses the last typed question;
          // items without one are menu entries traced by their own question and menu id.
          traceMap.put("yn_ai", "1");
          traceMap.put("question", lastQuestion);
          traceMap.put("menuid", aid);
        } else {
          traceMap.put("yn_ai", "0");
          traceMap.put("question", item.getQuestion());
          traceMap.put("menuid", item.getMenuID());
        }

        traceMap.put("yn_rep", "0");
        traceMap.put("productid", productId);
        traceMap.put("time", System.currentTimeMillis() / 1000);
        traceMap.put("dialogid", dialogId);
        traceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
        traceMap.put("sbu_type", sbu_type);
        traceMap.put("sceneid", taskCode);
        traceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
        traceMap.put("type", "s");
        TourTrackUtil.logTrace("c_pkg_taim_menupage_app", traceMap);

        int level = item.getMenuLevel();
        final MenuInfoDTO subMenuInfo = new MenuInfoDTO();

        //集合中添加对应的问题
        MenuInfoDTO question = new MenuInfoDTO();
        question.setType(51); // 用户
        question.setQuestion(item.getQuestion());
        question.setTime(System.currentTimeMillis());
        menuList.add(question);

        final List<MenuInfoDTO> subMenus = item.getSubMenuList();


        menuAdapter.notifyDataSetChanged();
        chatListView.setSelection(menuList.size());

        // 延迟显示答案，模拟回复的过程
        Thread thread = new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              // The 500 ms pause runs on a new thread so the question row shows first; an
              // interrupted sleep still goes on to add the answer.
              Thread.sleep(500);
            } catch (Exception e) {
              e.printStackTrace();
            }

            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                //集合中添加相应的答案
                if (subMenus != null && subMenus.size() > 0) {
                  // An item with children becomes a type 53 row that re-presents its submenu; a
                  // leaf shows its stored answer as a type 52 row.
                  subMenuInfo.setType(53);
                  subMenuInfo.setTime(System.currentTimeMillis());
                  subMenuInfo.setTitle("关于这个问题,您要咨询的是?");

                  //当前父问题和答案
                  subMenuInfo.setQuestion(item.getQuestion());
                  subMenuInfo.setAnswer(item.getAnswer());
                  subMenuInfo.setMenuID(item.getMenuID());
                  subMenuInfo.setMenuLevel(item.getMenuLevel());
                  subMenuInfo.setArtificialFlag(item.getArtificialFlag());
                  subMenuInfo.setSubMenuList(item.getSubMenuList());

                  menuList.add(subMenuInfo);
                  menuAdapter.notifyDataSetChanged();
                  chatListView.setSelection(menuList.size());
                } else {
                  if (subMenus == null || subMenus.isEmpty()) {
                    subMenuInfo.setType(52);
                    subMenuInfo.setTitle(item.getAnswer());
                    subMenuInfo.setTime(System.currentTimeMillis());

                    menuList.add(subMenuInfo);
                    menuAdapter.notifyDataSetChanged();
                    chatListView.setSelection(menuList.size());


                  }
                }

              }
            });

          }
        });

        thread.start();


      } else {
        // 请求客服
        if (TextUtils.isEmpty(aid)) {
          // Both transfer traces use "yn_rep" 1; they differ only in whether the question and menu
          // id come from the item or from the last typed question.
          traceMap.put("yn_ai", "0");
          traceMap.put("question", item.getQuestion());
          traceMap.put("menuid", item.getMenuID());
          traceMap.put("yn_rep", "1");
          traceMap.put("productid", productId);
          traceMap.put("time", System.currentTimeMillis() / 1000);
          traceMap.put("dialogid", dialogId);
          traceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
          traceMap.put("sbu_type", sbu_type);
          traceMap.put("sceneid", taskCode);
          traceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
          traceMap.put("type", "s");
          TourTrackUtil.logTrace("c_pkg_taim_menupage_app", traceMap);

        } else {
          traceMap.put("yn_ai", "1");
          traceMap.put("question", lastQuestion);
          traceMap.put("menuid", "-1");
          traceMap.put("yn_rep", "1");
          traceMap.put("productid", productId);
          traceMap.put("time", System.currentTimeMillis() / 1000);
          traceMap.put("dialogid", dialogId);
          traceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
          traceMap.put("sbu_type", sbu_type);
          traceMap.put("sceneid", taskCode);
          traceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
          traceMap.put("type", "s");
          TourTrackUtil.logTrace("c_pkg_taim_menupage_app", traceMap);

        }

        // 集合中添加当前的问题
        MenuInfoDTO question = new MenuInfoDTO();
        question.setType(51); // 用户
        question.setQuestion(item.getQuestion());
        question.setTime(System.currentTimeMillis());
        menuList.add(question);
        menuAdapter.notifyDataSetChanged();
        chatListView.setSelection(menuList.size());
        // The user's pick is shown as their own bubble before the wait starts.
        startAdvisorWait(true);


      }
    }
  }


  /**
   * Leaves the page; the exit trace is sent at most once because the flag is cleared first. E.g.
   * the loading dialog's close icon calls this, then onDestroy calls it again, and the second call
   * only hides the keyboard and finishes.
   */
  private void exitPage() {
    if (doubleCheckExit) {
      doubleCheckExit = false;
      //追踪关闭页面
      Map<String, Object> traceMap = new HashMap<>();
      traceMap.put("productid", productId);
      traceMap.put("time", System.currentTimeMillis() / 1000);
      traceMap.put("sbu_type", sbu_type);
      traceMap.put("sceneid", taskCode);
      traceMap.put("dialogid", dialogId);
      traceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
      traceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
      traceMap.put("type", "s");
      TourTrackUtil.logTrace("c_pkg_taim_exit_app", traceMap);

    }
    hideKeyboard();
    finish();
  }

  /**
   * Handles a tap on a top-level menu item: shows it as a user bubble, then either fetches its
   * answer from the server by menu id or, for artificialFlag 1, starts the advisor wait.
   */
  @Override
  public void menuOnClick(final MenuInfoDTO item) {
    MenuInfoDTO question = new MenuInfoDTO();

    question.setType(51);
    question.setQuestion(item.getQuestion());
    question.setTime(System.currentTimeMillis());
    menuList.add(question);
    menuAdapter.notifyDataSetChanged();
    chatListView.setSelection(menuList.size());

    Map<String, Object> menuTraceMap = new HashMap<>();
    if (item.getArtificialFlag() != 1) {
      menuTraceMap.put("yn_ai", "0");
      menuTraceMap.put("question", item.getQuestion());
      menuTraceMap.put("menuid", item.getMenuID());
      menuTraceMap.put("yn_rep", "0");
      menuTraceMap.put("productid", productId);
      menuTraceMap.put("time", System.currentTimeMillis() / 1000);
      menuTraceMap.put("dialogid", dialogId);
      menuTraceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
      menuTraceMap.put("sbu_type", sbu_type);
      menuTraceMap.put("sceneid", taskCode);
      menuTraceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
      menuTraceMap.put("type", "s");
      TourTrackUtil.logTrace("c_pkg_taim_menupage_app", menuTraceMap);

      long menuId = item.getMenuID();
      // 请求菜单答案
      MenuAnswerSender menuAnswerSender = MenuAnswerSender.createWithParams(uri, menuId, dialogId);
      menuAnswerSender.requestMenuAnswer(new BaseSend.CallBackObject() {
        @Override
        public void CallbackFunction(boolean result, Object obj) {
          // Any non-null reply is appended, whatever the result flag, since the sender delivers a
          // MenuInfoDTO for failures too; a null reply adds nothing.
          if (obj != null) {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                MenuInfoDTO answer = (MenuInfoDTO) obj;
                menuList.add(answer);
                chatListView.setSelection(menuList.size());
                menuAdapter.notifyDataSetChanged();
              }
            });
          }
        }
      });
    } else {
      // 转人工
      menuTraceMap.put("yn_ai", "1");
      menuTraceMap.put("question", lastQuestion);
      menuTraceMap.put("menuid", "-1");
      menuTraceMap.put("yn_rep", "1");
      menuTraceMap.put("productid", productId);
      menuTraceMap.put("time", System.currentTimeMillis() / 1000);
      menuTraceMap.put("dialogid", dialogId);
      menuTraceMap.put("imcode", CommonUtils.getJsonInt(uri, "IMCode"));
      menuTraceMap.put("sbu_type", sbu_type);
      menuTraceMap.put("sceneid", taskCode);
      menuTraceMap.put("orderid", CommonUtils.getJsonInt(uri, "orderId"));
      menuTraceMap.put("type", "s");
      TourTrackUtil.logTrace("c_pkg_taim_menupage_app", menuTraceMap);

      startAdvisorWait(true);
    }
  }

  @Override
  public void orderOnClick(String orderJson, ImkitChatMessage message) {

  }

  /**
   * Once the chat fragment exists, the back key is handed to it and its return value decides
   * whether the key was consumed; before that, default handling applies.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && chatFragment != null) {
      return chatFragment.back();
    }
    return super.onKeyDown(keyCode, event);
  }

}
