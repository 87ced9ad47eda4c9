package com.fenlarex.android.services.contentmanager;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

/**
 * A hot spot on a page. The first character of the payload is the link type, the second is
 * skipped, and the rest is the destination.
 */
public class Link 
{
	private final String m_svPayload;
	private final Rect m_rect;
	
	public static final int LINK_ACTIVITY_WEB = 0;
	public static final int LINK_ACTIVITY_EMAIL = 1;
	public static final int LINK_ACTIVITY_PHONE = 2;
	public static final int LINK_ACTIVITY_PAGE = 3;
	
	public Link(String svPayload, Rect rect)
	{
		m_svPayload = svPayload;
		m_rect = rect;
	}
	
	public Rect getNormalizedRect()
	{
		// returns a copy of the rect passed in when the object was created.
		return new Rect(m_rect);
	}
	
	public String getDestination()
	{
		// A payload shorter than two characters throws here.
		return m_svPayload.substring(2);
	}
	
	/**
	 * Posts a message with arg1 set to a LINK_ACTIVITY_ value and obj set to the destination.
	 * Unknown types are only logged, so the handler gets nothing.
	 */
	public void follow(Handler handler)
	{
		String svLinkType = m_svPayload.substring(0, 1);
		String svPayload = m_svPayload.substring(2);
		if (svLinkType.equals("W")) // unsecured web link
			sendMessage(handler, Link.LINK_ACTIVITY_WEB, "http:" + svPayload);
		else if (svLinkType.equals("S")) // secured web link
			sendMessage(handler, Link.LINK_ACTIVITY_WEB, "https:" + svPayload);
		else if (svLinkType.equals("L")) // deep link to *our* site
			sendMessage(handler, Link.LINK_ACTIVITY_WEB, svPayload);
		else if (svLinkType.equals("I")) // deep link to an issue 
			sendMessage(handler, Link.LINK_ACTIVITY_WEB, svPayload);
		else if (svLinkType.equals("M")) // mailto: link
			sendMessage(handler, Link.LINK_ACTIVITY_EMAIL, svPayload);
		else if (svLinkType.equals("T")) // tel: link
			sendMessage(handler, Link.LINK_ACTIVITY_PHONE, svPayload);
		else if (svLinkType.equals("P")) // this link goes to another page in the issue
			sendMessage(handler, Link.LINK_ACTIVITY_PAGE, svPayload);
		else
			Log.w("ee", "Unrecognised link type: " + svLinkType);
	}
	
	private void sendMessage(Handler handler, int messageType, Object stringObject)
	{
		Message message = new Message();
		message.arg1 = messageType;
		message.obj = stringObject;
		handler.sendMessage(message);
	}
	public boolean requiresTelephony()
	{
		// A "B" link has no branch in follow and would be logged as unrecognised.
		return m_svPayload.startsWith("T");		
	}
	
	public boolean isOnPageBM()
	{
		return m_svPayload.startsWith("B");		
	}
}
