/*
 * Wraps the RongIM chat SDK as a lazily created singleton that connects the signed-in user, keeps
 * a cached contact list and turns SDK callbacks into events posted through EventCenter. init
 * starts the SDK and builds the instance, whose constructor loads contacts from the local store
 * and registers the user-info and friends providers. start either connects with the cached token
 * or asks IMDataService for one. serviceDataBack receives both the token reply and the contact
 * reply, so control loops from the service back into doConnect. After a successful connect the
 * contacts are refreshed and this object registers itself as the receive, send, conversation and
 * connection listener.
 */
package com.torvarex.genredohouse.im;

import android.content.Context;
import android.util.Log;

import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.DataRow;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.EventCenter;
import com.torvarex.genredohouse.event.IMEventClickUser;
import com.torvarex.genredohouse.event.IMEventConnection;
import com.torvarex.genredohouse.event.IMEventMsg;
import com.torvarex.genredohouse.network.RetData;
import com.torvarex.genredohouse.service.IMDataService;
import com.torvarex.genredohouse.service.ServiceDelegate;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class IMHelper implements ServiceDelegate, RongIM.ConnectionStatusListener, RongIM.ConversationBehaviorListener, RongIM.OnReceiveMessageListener, RongIM.OnSendMessageListener
{
    /**
     * Single instance, created on the first share call.
     */
    private static IMHelper _ins = null;
    /**
     * Set true on a successful connect or CONNECTED status and false on a connect error or
     * DISCONNECTED; other statuses leave it unchanged.
     */
    public boolean isRunning = false;
    /**
     * Set by init; nothing else in this class assigns it.
     */
    public Context context;
    /**
     * Contact rows with friend_id, friend_name and friend_face. Both providers and getFriendInfo
     * read this field at call time, so replacing or refilling it takes effect without registering
     * again.
     */
    private List<DataRow> friendList;
    /**
     * Field initialisers run before the constructor body, so this service already exists when the
     * constructor loads contacts through it; it reports back via serviceDataBack.
     */
    IMDataService service = new IMDataService(1,this);


    /**
     * Must run before other RongIM calls; calling share here also runs the constructor, which
     * registers the providers right after the SDK is initialised.
     */
    public static void init(Context ctt)
    {
        RongIM.init(ctt);
        IMHelper.share().context = ctt;
    }
    private IMHelper()
    {
        // Fills friendList from the local store before the providers are registered, so early
        // lookups can find cached contacts.
        getFriendList();
        initUserInfoAndFriends();
    }
    public static IMHelper share()
    {
        if(_ins == null)
        {
            _ins = new IMHelper();
        }
        return _ins;
    }

    public void clearLastUserData()
    {
        service.clearContactDB();
    }

    /**
     * Count of consecutive failed token requests, reset to 0 on success. Trace: failures bring it
     * to 1 and then 2 with a new request each time; the third failure reaches 3 and stops, so at
     * most three requests run in a row.
     */
    int token_retry = 0;
    public void serviceDataBack(RetData data, boolean isSuc, String resultText,int serviceId,int funcType)
    {
        // tGET_TOKEN answers a token request and leads to a connect; tGET_CONTACT answers a contact
        // request with the friend rows.
        if(funcType == IMDataService.tGET_TOKEN)
        {
            // On success, doConnect reads the token from the user cache again rather than from
            // this reply.
            if(isSuc)
            {
                data.getData();
                token_retry = 0;
                this.doConnect();
            }
            else
            {
                token_retry ++;
                if(token_retry < 3)
                {
                    service.requestForToken(false);
                }
            }

        }
        else if(funcType == IMDataService.tGET_CONTACT)
        {
            if(isSuc)
            {
                List<DataRow> list = data.getData();
                // A null or empty contact reply keeps the previous list rather than wiping it.
                if(list != null&&list.size()>0)
                {
                    this.friendList.clear();
                    this.friendList.addAll(list);
                    // Registers both providers again after the list is refilled.
                    this.initUserInfoAndFriends();
                }
            }
            else
            {
                Log.e("IM","获取通讯录失败 "+resultText);
            }
        }
    }

    /**
     * Returns -1 when no user is logged in and 0 otherwise. A 0 only means a connect or token
     * request was started, since both finish asynchronously.
     */
    public int start()
    {
        if(!LocalHelper.share().isLogined())
        {
            return -1;
        }
        else
        {
            String token = LocalHelper.share().user.getData().token;
            if(StringHelper.isEmpty(token))
            {
                service.requestForToken(false);
            }
            else
            {
                this.doConnect();
            }
        }
        return 0;
    }

    /**
     * Exceptions thrown while disconnecting are caught here and do not reach the caller.
     */
    public void close()
    {
        try{
            RongIM rm = RongIM.getInstance();
            if(rm!=null){
                rm.disconnect(false);
            }
        }catch (Exception e){

        }
    }
    /**
     * Reads the token from the user cache at call time, so the most recently stored token is the
     * one used.
     */
    private void doConnect()
    {
        try
        {
            String tk = LocalHelper.share().user.getData().token;
            RongIM.connect(tk,new RongIMClient.ConnectCallback() {
                @Override
                public void onSuccess(String s)
                {
                    isRunning = true;
                    Log.d("IM连接","连接-登录成功.");
                    EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_OK,"连接成功"));
                    // Contacts are fetched and listeners registered only after a successful
                    // connect, so before that no message or status callbacks reach this class.
                    doGetContact();
                    initIMEventHandler();
                }

                @Override
                public void onError(RongIMClient.ConnectCallback.ErrorCode errorCode)
                {
                    isRunning = false;
                    Log.d("IMHelper-Connect:", "Login failed[" + errorCode.getValue() + "].");
                    EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_FAIL,"连接失败["+errorCode.getValue()+"]"));

                    // Error code 2004 leads to a new token request with the flag true, but only
                    // while token_retry is at most 2; the reply flows back through
                    // serviceDataBack.
                    if(errorCode.getValue() == 2004)
                    {
                        if(token_retry <= 2)
                        {
                            service.requestForToken(true);
                        }
                    }
                }
            });
        }catch(Exception e){
            Log.e("IM连接CONN",e.getClass().getName());
        }
    }

    private void doGetContact()
    {
        service.requestForContact();
    }

    public void initUserInfoAndFriends()
    {
        // For an id that getFriendInfo does not resolve, the provider returns a fixed placeholder
        // name with an empty portrait URL.
        RongIM.setGetUserInfoProvider(new RongIM.GetUserInfoProvider() {
            @Override
            public RongIMClient.UserInfo getUserInfo(String userId) {
                DataRow userData = getFriendInfo(userId);
                if(userData==null)return new RongIMClient.UserInfo(userId,"陌生人","");
                return new RongIMClient.UserInfo(userId,userData.getString("friend_name"),userData.getString("friend_face"));
            }
        },false);
        RongIM.setGetFriendsProvider(new RongIM.GetFriendsProvider() {
            @Override
            public List<RongIMClient.UserInfo> getFriends() {
                List<RongIMClient.UserInfo> list = new ArrayList<RongIMClient.UserInfo>();
                // A relative portrait gets Configuration.getIMGBaseUrl() prefixed, so "f/1.png"
                // becomes base + "f/1.png". A value containing "http" anywhere is kept as is.
                for(int i=0;i<friendList.size();i++){
                    DataRow temp = friendList.get(i);
                    String faceUrl = temp.getString("friend_face");
                    if(StringHelper.isNotEmpty(faceUrl) && faceUrl.indexOf("http")<0)
                    {
                        faceUrl = Configuration.getIMGBaseUrl() + faceUrl;
                    }
                    RongIMClient.UserInfo user = new RongIMClient.UserInfo(temp.getString("friend_id"), temp.getString("friend_name"), faceUrl);
                    list.add(user);
                }
                return list;
            }
        });
    }
    /**
     * Searches the contacts first, then the signed-in user, and returns null when neither matches;
     * uid must not be null since uid.equals is called on it.
     */
    public DataRow getFriendInfo(String uid)
    {
        for(int i=0;i<friendList.size();i++)
        {
            DataRow row = friendList.get(i);
            if(uid.equals(row.getString("friend_id")))
            {
                String face_url = row.getString("friend_face");
                if(StringHelper.isNotEmpty(face_url))
                {
                    if(face_url.indexOf("http")<0)
                    {
                        face_url = Configuration.getIMGBaseUrl() + face_url;
                    }
                    // Writes the prefixed URL back into the cached row, so later reads of that row
                    // see the full URL.
                    row.set("friend_face", face_url);
                }
                return row;
            }
        }
        if(uid.equals(LocalHelper.share().user.getData().user_id))
        {
            // A new row is built for the signed-in user, so their own name and portrait come from
            // UserData rather than from the contact list.
            DataRow row = new DataRow();
            row.set("friend_id", LocalHelper.share().user.getData().user_id);
            row.set("friend_name",LocalHelper.share().user.getData().user_name);
            String face_url = LocalHelper.share().user.getData().face_url;
            if(StringHelper.isNotEmpty(face_url))
            {
                if(face_url.indexOf("http")<0)
                {
                    face_url = Configuration.getIMGBaseUrl() + face_url;
                }
                row.set("friend_face", face_url);
            }
            return row;
        }
        return null;
    }
    /**
     * When the list is empty it is replaced by the rows from the local store, so the returned
     * reference can differ from an earlier one.
     */
    public List getFriendList()
    {
        if(friendList==null)
        {
            friendList = new ArrayList<DataRow>();
        }
        if(friendList.size()<1)
        {
            friendList = service.getContactFromDB();
        }
        return friendList;
    }
    /**
     * Copies into the existing list and registers the providers again so the SDK sees the new
     * contacts.
     */
    public void updateFriendList(List<DataRow> list)
    {
        friendList.clear();
        friendList.addAll(list);
        initUserInfoAndFriends();
    }

    public void goChattingList(Context curAct)
    {
        RongIM.getInstance().startConversationList(curAct);
        // Posts an unread count of 0 right after opening the list, without asking the SDK for the
        // actual count.
        unreadMsgRead();
    }
    public void goChooseFriend(Context curAct)
    {
        RongIM.getInstance().startFriendSelect(curAct);
    }
    public void goChattingWith(Context curAct,String uid,String title)
    {
        RongIM.getInstance().startPrivateChat(curAct, uid, title);
    }
    public int getUnreadNum()
    {
        // Returns 0 when the SDK instance or its client is missing, instead of calling through.
        return ((RongIM.getInstance() != null && RongIM.getInstance().getRongIMClient() != null)?RongIM.getInstance().getRongIMClient().getTotalUnreadCount():0);
    }

    public void goChattingWithService(Context curAct)
    {
        RongIM.getInstance().startCustomerServiceChat(curAct, "CUSTOMER_SERVICE_ID_PLACEHOLDER", "客服/咨询/反馈");
    }

    private void initIMEventHandler()
    {
        RongIM.getInstance().setReceiveMessageListener(this);
        RongIM.getInstance().setSendMessageListener(this);
        RongIM.setConversationBehaviorListener(this);
        RongIM.getInstance().setConnectionStatusListener(this);
    }

    /**
     * Maps SDK statuses to IMEventConnection codes. NETWORK_UNAVAILABLE is reported as
     * CONNECT_FAIL like DISCONNECTED but leaves isRunning unchanged, and UNKNOWN posts nothing.
     */
    public void onChanged(ConnectionStatus connectionStatus)
    {
        String msg = connectionStatus.getMessage();
        Log.i("IM连接状态变化",msg);
        if(connectionStatus == ConnectionStatus.CONNECTED){
            isRunning=true;
            EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_OK,msg));
        }else if(connectionStatus == ConnectionStatus.CONNECTING){
            EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_ING,msg));
        }else if(connectionStatus == ConnectionStatus.DISCONNECTED){
            isRunning=false;
            EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_FAIL,msg));
        }else if(connectionStatus == ConnectionStatus.KICKED_OFFLINE_BY_OTHER_CLIENT){
            EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_KICKED_OFF_LINE,msg));
        }else if(connectionStatus == ConnectionStatus.NETWORK_UNAVAILABLE){
            EventCenter.share().post(new IMEventConnection(IMEventConnection.CONNECT_FAIL,msg));
        }else if(connectionStatus == ConnectionStatus.UNKNOWN){

        }
    }
    /**
     * Each received message posts the SDK's total unread count, not a per-message increment.
     */
    public void onReceived(RongIMClient.Message message, int i)
    {
        Log.i("IM连接接收到消息","有新消息到来！！");
        int unreadNum = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        EventCenter.share().post(new IMEventMsg(unreadNum));
    }
    /**
     * Returns the message unchanged after posting the current unread count.
     */
    public RongIMClient.Message onSent(RongIMClient.Message message)
    {
        int unreadNum = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        EventCenter.share().post(new IMEventMsg(unreadNum));
        return message;
    }
    public boolean onClickMessage(Context context, RongIMClient.Message message)
    {
        int unreadNum = RongIM.getInstance().getRongIMClient().getTotalUnreadCount();
        EventCenter.share().post(new IMEventMsg(unreadNum));
        Log.i("IM会话","点击消息");
        return false;
    }
    /**
     * Forwards the tapped user's id as an IMEventClickUser.
     */
    public boolean onClickUserPortrait(Context context, RongIMClient.ConversationType conversationType, RongIMClient.UserInfo userInfo)
    {
        EventCenter.share().post(new IMEventClickUser(userInfo.getUserId()));
        Log.i("IM会话","点击人脸");
        return false;
    }

    public void unreadMsgRead()
    {
        EventCenter.share().post(new IMEventMsg(0));
    }


    /**
     * Compares exact classes, so a subclass of these message types falls through to the last
     * fallback label. Text messages return their content, while image and voice messages get fixed
     * labels.
     */
    public String getMessageContentDesc(RongIMClient.MessageContent msg)
    {
        if(msg.getClass() == ImageMessage.class)
        {
            return "[图片]";
        }
        else if(msg.getClass() == TextMessage.class)
        {
            return ((TextMessage)msg).getContent();
        }
        else if(msg.getClass() == VoiceMessage.class)
        {
            return "[语音]";
        }
        return "[系统消息]";
    }
}
