package br.rio.puc.inf.lac.mobilis.commons.protocol;

/**
 * A subject and key pair, with the id of the subscription to it.
 */
public class Topic {
	private final String subject;
	private final String key;
	private final SecureKey subscriptionId;

	public Topic(String subject, String key, SecureKey subscriptionId) {
		this.subject = subject;
		this.key = key;
		this.subscriptionId = subscriptionId;
	}

	public String getSubject() {
		return subject;
	}

	public String getKey() {
		return key;
	}

	public SecureKey getSubscriptionId() {
		return subscriptionId;
	}
}
