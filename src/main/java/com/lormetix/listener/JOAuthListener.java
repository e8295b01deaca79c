/*
 * Servlet listener that closes out a login when its HTTP session ends: it records the logout for
 * the stored login record id, then logs out the stored user. Session creation is only logged, and
 * attribute changes are ignored.
 */
package com.lormetix.listener;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.lormetix.ClientLogin;
import com.lormetix.ClientUser;

import javax.servlet.annotation.WebListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionAttributeListener;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

@WebListener
public class JOAuthListener implements HttpSessionListener, HttpSessionAttributeListener {

	private static Log log = LogFactory.get(JOAuthListener.class);
    @Override
    public void attributeAdded(HttpSessionBindingEvent event) {
    	
    }

    @Override
    public void attributeRemoved(HttpSessionBindingEvent event) {

    }

    @Override
    public void attributeReplaced(HttpSessionBindingEvent event) {

    }

    @Override
    public void sessionCreated(HttpSessionEvent se) {
    	log.info("session created");
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent se) {
    	HttpSession session = se.getSession();
		// The two steps have separate null checks, so a session holding only one attribute still
		// gets that step; the record id must be stored as an Integer for the unboxing cast to
		// work.
		if(session.getAttribute("lormetix_login_record_id")!=null) {
			int id = (int) session.getAttribute("lormetix_login_record_id");
			ClientLogin.saveLogoutInfo(id);
		}
		ClientUser user = null;
		if(session.getAttribute("session_user_attr") != null) {
			user = (ClientUser) session.getAttribute("session_user_attr");
			ClientLogin.logout(user.getId(), session, new String[]{"session_user_attr"});
		}
    }
}
