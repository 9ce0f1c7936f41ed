/*
 * Wraps a server Mail as a display item: fromMail copies every field, then init formats the send
 * date and parses the JSON attachment array into RewardItems. A parse failure leaves attachments
 * null and sets parseFailed; a null or empty attachment string leaves both untouched.
 */
package me.gall.game;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.gall.sgp.sdk.entity.app.Mail;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailItem extends Mail implements Refreshable{

	String dateText;
	public RewardItem[] attachments;
	/** The attachments the server handed out for this mail, until they are claimed. */
	public RewardItem[] received;
	boolean parseFailed;

	public static MailItem fromMail(Mail mail) {
		MailItem item = new MailItem();
		item.setAttachment(mail.getAttachment());
		item.setContent(mail.getContent());
		item.setFromId(mail.getFromId());
		item.setFromName(mail.getFromName());
		item.setId(mail.getId());
		item.setSendTime(mail.getSendTime());
		item.setStatus(mail.getStatus());
		item.setTitle(mail.getTitle());
		item.setToId(mail.getToId());
		item.setToName(mail.getToName());
		item.setType(mail.getType());
		// init must run after the setters because it reads sendTime and the attachment.
		item.init();
		return item;
	}

	public void init() {
		SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd");
		// sendTime is read as epoch milliseconds and shown as two-digit year, month and day joined
		// by dots.
		this.dateText = sdf.format(new Date(this.getSendTime()));

		String json = this.getAttachment();
		if (json != null && json.length() > 0) {
			try {
				JSONArray list = new JSONArray(json);
				int count = list.length();
				this.attachments = new RewardItem[count];
				for (int j = 0; j < count; j++) {
					JSONObject entry = list.optJSONObject(j);
					if (entry == null) {
						// A non-object entry keeps a null slot so the indices match the JSON
						// array.
						this.attachments[j] = null;
					} else {
						this.attachments[j] = new RewardItem();
						this.attachments[j].loadFromJson(entry);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				this.attachments = null;
				this.parseFailed = true;
			} catch (Exception e) {
				this.attachments = null;
				this.parseFailed = true;
			}
		}
	}
}
