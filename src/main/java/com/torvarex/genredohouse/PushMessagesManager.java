package com.torvarex.genredohouse;

import com.torvarex.genredohouse.base.Configuration;
import com.torvarex.genredohouse.base.LocalHelper;
import com.torvarex.genredohouse.base.StringHelper;
import com.torvarex.genredohouse.event.DealEventMsg;
import com.torvarex.genredohouse.event.EventCenter;

/**
 * Keeps per-type push counters and user id lists through LocalHelper, and posts a DealEventMsg
 * after changes.
 */
public class PushMessagesManager {
	private static PushMessagesManager mInstance = null;
	
	public final static String  KPUSH_MESSAGE_TYPE_FRIEND_APPLY = "key_message_type_friend_apply";
	public final static String  KPUSH_MESSAGE_TYPE_VISIT_APPLY_RECIVE = "key_message_type_visit_apply_receive";
	public final static String  KPUSH_MESSAGE_TYPE_VISIT_APPLY_SEND = "key_message_type_visit_apply_send";
	public final static String  KPUSH_MESSAGE_TYPE_SYSTEM = "key_message_type_system";
	public static PushMessagesManager getInstance() {
		if (mInstance == null) {
			synchronized (PushMessagesManager.class) {
				mInstance = new PushMessagesManager();
			}
		}
		return mInstance;
	}

	/**
	 * Types 1 and 99 increment a counter, while types 2 and 3 add the user id to a list. Unknown
	 * types store nothing and post no event.
	 */
	public void saveMessage(String messagetype,String messageuserid) {
		try{
			String eventKey=KPUSH_MESSAGE_TYPE_FRIEND_APPLY;
			if(Configuration.PUSH_MSG_TYPE_FRIEND_APPLY.equals(messagetype))
			{
				eventKey=KPUSH_MESSAGE_TYPE_FRIEND_APPLY;
				saveIntMessage(eventKey);
			}
			else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_RECIVE.equals(messagetype))
			{
				eventKey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_RECIVE;
				saveStringMessage(eventKey,messageuserid);
			}	
			else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_SEND.equals(messagetype))
			{
				eventKey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_SEND;
				saveStringMessage(eventKey,messageuserid);
			}
			else if(Configuration.PUSH_MSG_TYPE_GET_SYS_MSG.equals(messagetype))
			{
				eventKey=KPUSH_MESSAGE_TYPE_SYSTEM;
				saveIntMessage(eventKey);
			}
			else
			{
				return;
			}
			EventCenter.share().post(new DealEventMsg(eventKey));
		}
		catch(NumberFormatException e){
			e.printStackTrace();
		}
	}	
	
	private void saveIntMessage(String key)
	{
		int msgnum = LocalHelper.share().getIntPushMsg(key);
		msgnum++;
		LocalHelper.share().updateIntPushMsg(key,msgnum);	
	}
	
	/**
	 * The list is one comma-separated string: "12,34" plus 56 gives "12,34,56". An id already
	 * in the list is not added again; ids match whole, so 3 is new beside 34.
	 */
	private void saveStringMessage(String key,String messageuserid)
	{
		String event = LocalHelper.share().getStringPushMsg(key);
		if(!(","+event+",").contains(","+messageuserid+","))
		{
			if(StringHelper.isEmpty(event))
				event=messageuserid;
			else
				event=event+","+messageuserid;
			LocalHelper.share().updateStringPushMsg(key,event);	
		}
	}
	
	private void delIntMessage(String key)
	{
		LocalHelper.share().updateIntPushMsg(key,0);		
	}
	
	/**
	 * Removes the whole id together with one comma: removing 34 from "12,34,56" leaves "12,56",
	 * and "345" stays. A lone id leaves an empty string.
	 */
	private void delStringMessage(String key,String messageuserid)
	{
		String event = LocalHelper.share().getStringPushMsg(key);
		if((event+",").contains(","+messageuserid+","))
		{
			event=(event+",").replace(","+messageuserid+",", ",");
			event=event.substring(0, event.length()-1);
			LocalHelper.share().updateStringPushMsg(key,event);	
		}
		else if(event.startsWith(messageuserid+","))
		{
			event=event.substring(messageuserid.length()+1);
			LocalHelper.share().updateStringPushMsg(key,event);	
		}				
		else if(event.equals(messageuserid))
		{
			event="";
			LocalHelper.share().updateStringPushMsg(key,event);	
		}
	}
	
	/**
	 * Resets the counter for type 1 or 99 to zero. For any other type no counter changes, but an
	 * event is still posted.
	 */
	public void clearIntMessage(String messagetype)
	{
		String eventkey="";
		if(Configuration.PUSH_MSG_TYPE_FRIEND_APPLY.equals(messagetype))
		{
			eventkey=KPUSH_MESSAGE_TYPE_FRIEND_APPLY;
			delIntMessage(eventkey);
		}

		else if(Configuration.PUSH_MSG_TYPE_GET_SYS_MSG.equals(messagetype))
		{
			eventkey=KPUSH_MESSAGE_TYPE_SYSTEM;
			delIntMessage(eventkey);
		}
		EventCenter.share().post(new DealEventMsg(eventkey));					
	}
	
	/**
	 * Removes the id from the list for type 2 or 3. An event is posted for any type.
	 */
	public void clearStringMessage(String messagetype,String messageuserid)
	{
		String eventkey="";
		if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_RECIVE.equals(messagetype))
		{
			eventkey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_RECIVE;
			delStringMessage(eventkey, messageuserid);
		}	
		else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_SEND.equals(messagetype))
		{
			eventkey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_SEND;	
			delStringMessage(eventkey, messageuserid);
		}
		EventCenter.share().post(new DealEventMsg(eventkey));						
	}	
	
	public int getIntMessage(String messagetype)
	{
		String eventkey="";
		if(Configuration.PUSH_MSG_TYPE_FRIEND_APPLY.equals(messagetype))
			eventkey=KPUSH_MESSAGE_TYPE_FRIEND_APPLY;
		else if(Configuration.PUSH_MSG_TYPE_GET_SYS_MSG.equals(messagetype))
			eventkey=KPUSH_MESSAGE_TYPE_SYSTEM;
		return LocalHelper.share().getIntPushMsg(eventkey);
	}
	
	/**
	 * True when the stored id list for type 2 or 3 is not empty.
	 */
	public boolean haveStringMessage(String messagetype)
	{
		String eventkey="";
		if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_RECIVE.equals(messagetype))		
			eventkey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_RECIVE;
		else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_SEND.equals(messagetype))
			eventkey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_SEND;			
		String event = LocalHelper.share().getStringPushMsg(eventkey);	
		return !StringHelper.isEmpty(event);
	}
	
	/**
	 * Checks whether the whole id is in the stored list for type 2 or 3.
	 */
	public boolean haveStringMessage(String messagetype,String messageuserid)
	{
		String eventkey="";
		if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_RECIVE.equals(messagetype))		
			eventkey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_RECIVE;
		else if(Configuration.PUSH_MSG_TYPE_VISIT_APPLY_SEND.equals(messagetype))
			eventkey=KPUSH_MESSAGE_TYPE_VISIT_APPLY_SEND;			
		String event = LocalHelper.share().getStringPushMsg(eventkey);	
		return (","+event+",").contains(","+messageuserid+",");
	}
}
