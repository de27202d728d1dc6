package com.norbevan.together.entity;

import com.welranex.together.entities.Leader;

import java.util.ArrayList;

/**
 * A movement (an event people enrol in), as the movements endpoint sends it.
 */
public class Movement {

	private String title;
	private String topicMap;
	private ArrayList<Leader> leaders;
	private String during;
	private String totalEnroll;
	private String agentName;
	private String url;
	private String description;
	private long updated;

	public String getTitle() {
		return title;
	}

	public String getTopicMap() {
		return topicMap;
	}

	public ArrayList<Leader> getLeaders() {
		return leaders;
	}

	public String getDuring() {
		return during;
	}

	public String getTotalEnroll() {
		return totalEnroll;
	}

	public String getAgentName() {
		return agentName;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public long getUpdated() {
		return updated;
	}
}
