/*
 * Serializable holder for a user's profile summary: the user record, a list of recent moments, the
 * latest joined and led activities and the totals of both. Callers fill it through the setters and
 * read it back through the getters, with no logic in between; every field must hold serializable
 * values for Java serialization of the whole object to succeed.
 */
package com.welranex.together.entities;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;

public class UserInfo implements BaseColumns, Serializable {

	/**
	 * Java serialization checks this value when reading a stored object back, so changing it makes
	 * earlier serialized UserInfo instances fail to load.
	 */
	private static final long serialVersionUID = 2491144039668787688L;
	private User userInfo;
//	满足三个的罗列出来
	private ArrayList<Moment> lastThreeMoment = new ArrayList<Moment>();
//	最近参与的活动记录
	private Action lastJoinAct;
//	最近发起的活动记录
	private Action lastLeadAct;
//	参与过的活动总数
	private int joinActCount = 0;
//	发起过的活动总数
	private int leadActCount = 0;

	public User getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(User userInfo) {
		this.userInfo = userInfo;
	}

	public ArrayList<Moment> getLastThreeMoment() {
		return lastThreeMoment;
	}

	/**
	 * Replaces the list reference itself, so passing null makes the getter return null instead of
	 * the empty list the field starts with.
	 */
	public void setLastThreeMoment(ArrayList<Moment> lastThreeMoment) {
		this.lastThreeMoment = lastThreeMoment;
	}

	public Action getLastJoinAct() {
		return lastJoinAct;
	}

	public void setLastJoinAct(Action lastJoinAct) {
		this.lastJoinAct = lastJoinAct;
	}

	public Action getLastLeadAct() {
		return lastLeadAct;
	}

	public void setLastLeadAct(Action lastLeadAct) {
		this.lastLeadAct = lastLeadAct;
	}

	public int getJoinActCount() {
		return joinActCount;
	}

	public void setJoinActCount(int joinActCount) {
		this.joinActCount = joinActCount;
	}

	public int getLeadActCount() {
		return leadActCount;
	}

	public void setLeadActCount(int leadActCount) {
		this.leadActCount = leadActCount;
	}

}
