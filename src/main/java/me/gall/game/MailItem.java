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

	public static MailItem fromMail(Mail m) {
		MailItem i = new MailItem();
		i.setAttachment(m.getAttachment());
		i.setContent(m.getContent());
		i.setFromId(m.getFromId());
		i.setFromName(m.getFromName());
		i.setId(m.getId());
		i.setSendTime(m.getSendTime());
		i.setStatus(m.getStatus());
		i.setTitle(m.getTitle());
		i.setToId(m.getToId());
		i.setToName(m.getToName());
		i.setType(m.getType());
		i.init();
		return i;
	}

	/**
	 * Must run after sendTime and attachment are set, as fromMail does.
	 */
	public void init() {
		SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd");
		this.dateText = sdf.format(new Date(this.getSendTime()));

		String a = this.getAttachment();
		// No attachment leaves attachments null with parseFailed false; a parse failure also
		// leaves it null but sets parseFailed.
		if (a != null && a.length() > 0) {
			try {
				JSONArray ar = new JSONArray(a);
				int count = ar.length();
				this.attachments = new RewardItem[count];
				for (int j = 0; j < count; j++) {
					JSONObject ro = ar.optJSONObject(j);
					// Non-object entries stay as null slots, so the array keeps the JSON indexes
					// and callers must skip nulls.
					if (ro == null) {
						this.attachments[j] = null;
					} else {
						this.attachments[j] = new RewardItem();
						this.attachments[j].loadFromJson(ro);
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
