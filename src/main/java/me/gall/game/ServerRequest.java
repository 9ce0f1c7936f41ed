/*
 * Sends one HTTP request to the game server and applies the reply to shared static state in
 * GameCanvas. The constructor sends at once: sendRequest opens the connection and buildPayload
 * writes each parameter both as a request header and into the form body or query string. The reply
 * is read later, when run executes on a worker thread. readResponse checks the status, reads the
 * text through GameCanvas.readText and hands it to handleResponse, which mostly passes it to
 * ConfigLoader.parseConfig. The active, completed and succeeded flags report the outcome to
 * callers that poll isCompleted and hasSucceeded.
 */
package me.gall.game;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class ServerRequest implements Runnable, Refreshable {
   /**
    * Opened by sendRequest; close releases it and sets it to null.
    */
   HttpConnection connection;
   String responseBody;
   /**
    * Assigned by buildPayload for only some request types (1, 5, 6, 7, 9, 20, 31) and left null
    * for the others.
    */
   String channelId;
   boolean succeeded = false;
   /**
    * Declared volatile so that a value written on the reading thread is seen by other threads
    * polling isCompleted.
    */
   volatile boolean completed = false;
   boolean active = false;
   /**
    * Becomes true only after sendRequest finishes without an exception.
    */
   boolean requestSent = false;
   /**
    * Added to the lead player's stats[64] value when the type-3 payload is built.
    */
   int offset = -1;
   /**
    * Stays -1 until readResponse obtains a status from the server.
    */
   int responseCode = -1;
   Thread worker = null;
   String deviceId;
   /**
    * Selects the URL, the method, the payload, the reply handling and the slot in
    * GameCanvas.serverRequests that start runs.
    */
   int requestType;

   /**
    * The request goes out from inside the constructor, after active is set, so a failed send
    * leaves it inactive.
    */
   public ServerRequest(int requestType, int offset) {
      // Copied once here, so a later change to GameCanvas.imei does not affect a request that
      // already exists.
      this.deviceId = GameCanvas.imei;
      this.offset = offset;
      this.requestType = requestType;
      this.setActive(true);
      this.connect();
   }

   /**
    * Type 8 is a GET with its query string in the URL; every other type POSTs a form body to
    * GameCanvas.serverUrl.
    */
   private void sendRequest(int type) throws IOException {
      String url;
      switch(type) {
         case 8:
            // buildPayload runs here before any connection is open; this works because case 8
            // never touches this.connection and only appends two fixed parameters.
            url = "http://update.example/gameVersion.shtml?" + this.buildPayload(type);
            break;
         default:
            url = GameCanvas.serverUrl;
      }

      // Mode 3 is Connector.READ_WRITE and true asks for timeout exceptions; a URL that does not
      // yield an HttpConnection raises the ClassCastException that connect turns into
      // IllegalArgumentException.
      this.connection = (HttpConnection)Connector.open(url, 3, true);
      switch(type) {
         case 8:
            this.connection.setRequestMethod("GET");
            break;
         default:
            this.connection.setRequestMethod("POST");
            // The payload is built after the connection opens and before any data is written,
            // because buildPayload also sets request properties, which can only be changed before
            // the request is sent.
            String body = this.buildPayload(type);
            DataOutputStream out = this.connection.openDataOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.flush();
            out.close();
      }

      this.requestSent = true;
   }

   /**
    * Each parameter is set as a header and appended to the string, so the same data travels both
    * ways. The string starts with the id parameter and has no leading '&'; for example, type 4
    * yields "id=160&pd=" followed by the device id.
    */
   private String buildPayload(int type) throws IOException {
      String payload = "";
      // Acts as a marker value: in type 3, a stats[64] equal to this is sent unchanged, without
      // the offset.
      int defaultLevel = 50;
      switch(type) {
         case 1:
            // Type 1 always uses channel "1", unlike the difficulty-based channel used by types 5,
            // 6 and 9.
            this.channelId = "1";
            this.connection.setRequestProperty("id=", "152");
            payload = payload + "id=152";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            break;
         case 2: {
            this.connection.setRequestProperty("id=", "101");
            payload = payload + "id=101";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            break;
         }
         case 3: {
            this.connection.setRequestProperty("id=", "103");
            payload = payload + "id=103";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            // The level passed to buildUnits is 50 when the lead player's stats[64] is 50, and
            // otherwise stats[64] plus offset; for example, 30 with offset 2 gives 32.
            String unitsJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.buildUnits((byte)3, GameCanvas.players[0].stats[64] != 50 ? GameCanvas.players[0].stats[64] + this.offset : defaultLevel));
            this.connection.setRequestProperty("obj1=", unitsJson);
            payload = payload + "&obj1=" + unitsJson;
            // Integer division by 1000 drops the last three digits, so 123456789 becomes "123456".
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 4:
            this.connection.setRequestProperty("id=", "160");
            payload = payload + "id=160";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            break;
         case 5: {
            // The channel is one more than GameCanvas.difficulty, so difficulty 0 sends cid=1.
            this.channelId = String.valueOf(GameCanvas.difficulty + 1);
            this.connection.setRequestProperty("id=", "161");
            payload = payload + "id=161";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 6: {
            this.channelId = String.valueOf(GameCanvas.difficulty + 1);
            this.connection.setRequestProperty("id=", "151");
            payload = payload + "id=151";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 7:
            // Type 7 sends no device id; its channel is the contest label.
            this.channelId = GameCanvas.contestLabel;
            this.connection.setRequestProperty("id=", "199");
            payload = payload + "id=199";
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            break;
         case 8:
            // No headers are set for type 8, because this runs before the connection exists.
            payload = payload + "g=101";
            payload = payload + "&c=1";
            break;
         case 9: {
            this.channelId = String.valueOf(GameCanvas.difficulty + 1);
            this.connection.setRequestProperty("id=", "108");
            payload = payload + "id=108";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 10: {
            this.connection.setRequestProperty("id=", "111");
            payload = payload + "id=111";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 11: {
            this.connection.setRequestProperty("id=", "112");
            payload = payload + "id=112";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 14: {
            this.connection.setRequestProperty("id=", "120");
            payload = payload + "id=120";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 15: {
            this.connection.setRequestProperty("id=", "121");
            payload = payload + "id=121";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String ids = "";

            // Collects the keys of the selected entries, each followed by a comma; keys 7 and 9
            // give "7,9,".
            for(int i = 0; i < GameCanvas.foundPlayers.length; ++i) {
               if (GameCanvas.foundPlayers[i].selected) {
                  ids = ids + GameCanvas.foundPlayers[i].key + ",";
               }
            }

            // Trims the trailing comma ("7,9," becomes "7,9"). At least one entry must be
            // selected, otherwise ids is empty and substring(0, -1) throws
            // StringIndexOutOfBoundsException.
            ids = ids.substring(0, ids.length() - 1);
            this.connection.setRequestProperty("cid=", ids);
            payload = payload + "&cid=" + ids;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 16: {
            this.connection.setRequestProperty("id=", "123");
            payload = payload + "id=123";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String ids = "";

            BattleStats stats;
            // The loop update appends the key of the entry just read, so each entry is tested
            // right after nextElement assigns it.
            for(Enumeration entries = BattleStats.registry.elements(); entries.hasMoreElements(); ids = stats.selected ? ids + stats.key + "," : ids) {
               stats = (BattleStats)entries.nextElement();
            }

            // The same trailing-comma trim applies, and so does the need for at least one selected
            // entry in the registry.
            ids = ids.substring(0, ids.length() - 1);
            this.connection.setRequestProperty("cid=", ids);
            payload = payload + "&cid=" + ids;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 17: {
            this.connection.setRequestProperty("id=", "122");
            payload = payload + "id=122";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String ids = "";

            // Friend requests are joined the same way as found players in type 15, and the same
            // rule holds that at least one must be selected.
            for(int i = 0; i < GameCanvas.friendRequests.length; ++i) {
               if (GameCanvas.friendRequests[i].selected) {
                  ids = ids + GameCanvas.friendRequests[i].key + ",";
               }
            }

            ids = ids.substring(0, ids.length() - 1);
            this.connection.setRequestProperty("cid=", ids);
            payload = payload + "&cid=" + ids;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 18: {
            this.connection.setRequestProperty("id=", "125");
            payload = payload + "id=125";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 19:
            this.connection.setRequestProperty("id=", "191");
            payload = payload + "id=191";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            // Concatenating with "" turns selectedItem into the String that setRequestProperty
            // needs.
            this.connection.setRequestProperty("cid=", "" + GameCanvas.selectedItem);
            payload = payload + "&cid=" + GameCanvas.selectedItem;
            break;
         case 20: {
            this.connection.setRequestProperty("id=", "104");
            payload = payload + "id=104";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            // Type 20 sends the current battle's key as the channel; type 31 sends the same id 104
            // but uses the duel log's text instead.
            this.channelId = GameCanvas.battleStats.key;
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            payload = payload + "&tid=" + timestamp;
            break;
         }
         case 21:
            this.connection.setRequestProperty("id=", "171");
            payload = payload + "id=171";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            break;
         case 31: {
            this.connection.setRequestProperty("id=", "104");
            payload = payload + "id=104";
            this.connection.setRequestProperty("pd=", this.deviceId);
            payload = payload + "&pd=" + this.deviceId;
            String playersJson = me.gall.game.ConfigLoader.equipsJson(GameCanvas.players);
            this.connection.setRequestProperty("obj=", playersJson);
            payload = payload + "&obj=" + playersJson;
            this.channelId = GameCanvas.duelLog.toString();
            this.connection.setRequestProperty("cid=", this.channelId);
            payload = payload + "&cid=" + this.channelId;
            String timestamp = Long.toString(GameUtil.serverTime() / 1000L);
            this.connection.setRequestProperty("tid=", timestamp);
            // As the last case, type 31 needs no break.
            payload = payload + "&tid=" + timestamp;
         }
      }

      return payload;
   }

   /**
    * A literal "null" body sets battleLocked here, overriding the false that readResponse set just
    * before this call.
    */
   private void handleResponse(int type, String body) {
      if (body.equals("null")) {
         GameCanvas.battleLocked = true;
      }

      switch(type) {
         case 1:
            // Type 1 clears the player records once parsing is done.
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            GameCanvas.clearPlayerRecords();
            break;
         case 2:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 3:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 4:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 5:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 6:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 7:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 8:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 9:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            // After types 9 and 17 are parsed, countAndAllocate, flushPieces and clearTables run
            // in that order.
            GameCanvas.countAndAllocate();
            GameCanvas.flushPieces();
            GameCanvas.clearTables();
            break;
         case 10:
         case 11:
            // Empty or malformed replies are replaced by a locally built one
            if (!body.equals("{}") && !body.equals("null")) {
               if (!body.startsWith("{")) {
                  // type - 10 passes 0 for type 10 and 1 for type 11.
                  body = GameCanvas.timeoutReply(type - 10, type);
               }
            } else {
               body = GameCanvas.timeoutReply(type - 10, type);
            }

            // No break follows, so control falls into the shared break under case 12 and types 10
            // and 11 end after a single parse.
            me.gall.game.ConfigLoader.parseConfig(body, 0);
         case 12:
         case 13:
         case 15:
         case 16:
         case 21:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 30:
         // The listed types and any unknown type do nothing beyond the "null" check above.
         default:
            break;
         case 14:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 29:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 17:
            // A "{}" reply skips both the parse and the three follow-up calls.
            if (!body.equals("{}")) {
               me.gall.game.ConfigLoader.parseConfig(body, 0);
               GameCanvas.countAndAllocate();
               GameCanvas.flushPieces();
               GameCanvas.clearTables();
            }
            break;
         case 18:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
            break;
         case 19:
            if (!body.equals("{}")) {
               me.gall.game.ConfigLoader.parseConfig(body, 0);
            }
            break;
         // Types 20 and 31 are handled alike.
         case 20:
         case 31:
            me.gall.game.ConfigLoader.parseConfig(body, 0);
      }

   }

   /**
    * On an IOException the request is left inactive and a trace is printed; the constructor still
    * returns, and run then does nothing. A ClassCastException instead propagates as
    * IllegalArgumentException, so construction fails.
    */
   private void connect() {
      try {
         this.sendRequest(this.requestType);
      } catch (IOException e) {
         this.setActive(false);
         this.succeeded = false;
         this.completed = false;

         try {
            // Throwing and catching at once only serves to print a trace whose message starts with
            // "Not Connect".
            throw new IOException("Not Connect" + e.getMessage());
         } catch (IOException wrapped) {
            wrapped.printStackTrace();
         }
      } catch (ClassCastException e) {
         this.active = false;
         this.succeeded = false;
         this.completed = false;
         throw new IllegalArgumentException("Not an HTTP URL");
      }

   }

   /**
    * Runs on the worker thread, since getResponseCode waits for the server to answer.
    */
   private void readResponse() {
      try {
         this.responseCode = this.connection.getResponseCode();
         // While a blocking dialog is showing, only these request types are handled
         boolean shouldHandle = this.requestType == 8 || this.requestType == 25 || this.requestType == 9 || this.requestType == 5 || this.requestType == 4 || GameCanvas.activeLoader == null || !GameCanvas.activeLoader.isShown() || !GameCanvas.activeLoader.showIntro;
         // When shouldHandle is false the reply is dropped and no flag changes, so active stays
         // true and completed stays false.
         if (shouldHandle) {
            if (this.responseCode == 200) {
               // errorMessage is set to the server's status text even on success.
               GameCanvas.errorMessage = this.connection.getResponseMessage();
               this.responseBody = "";
               this.responseBody = GameCanvas.readText(this.connection.openInputStream(), this.requestType);
               // A null or empty body counts as a failure and locks battles.
               if (this.responseBody != null && this.responseBody.length() > 0) {
                  // Cleared before handleResponse so that a "null" body can set it again.
                  GameCanvas.battleLocked = false;
                  this.handleResponse(this.requestType, this.responseBody);
                  this.setActive(false);
                  // completed becomes true only on this success path; every failure path leaves it
                  // false with active false.
                  this.completed = true;
                  this.succeeded = true;
               } else {
                  this.setActive(false);
                  this.succeeded = false;
                  this.completed = false;
                  GameCanvas.battleLocked = true;
               }
            } else {
               // Any status other than 200 takes this path.
               this.setActive(false);
               this.succeeded = false;
               this.completed = false;
               GameCanvas.errorMessage = "失败";
            }
         }
      } catch (IOException e) {
         // A read failure leaves the same state as a non-200 status.
         e.printStackTrace();
         this.setActive(false);
         this.succeeded = false;
         this.completed = false;
         GameCanvas.errorMessage = "失败";
      }

   }

   public void setActive(boolean active) {
      this.active = active;
   }

   /**
    * Returns the same flag as hasSucceeded.
    */
   public boolean isSuccessful() {
      return this.succeeded;
   }

   /**
    * Calling close twice is harmless, because connection is set to null after the first close.
    */
   public void close() throws IOException {
      this.setActive(false);
      if (this.connection != null) {
         this.connection.close();
         this.connection = null;
      }

   }

   public boolean hasSucceeded() {
      return this.succeeded;
   }

   public boolean isCompleted() {
      return this.completed;
   }

   /**
    * The thread runs the dialog stored for this request type, not this object; requestType must be
    * a valid index into GameCanvas.serverRequests.
    */
   public void start() {
      this.worker = new Thread(GameCanvas.serverRequests[this.requestType]);
      this.worker.start();
   }

   /**
    * After a failed send, or once a reply has been handled, active is false and run returns at
    * once.
    */
   @Override
   public void run() {
      if (this.active) {
         this.readResponse();
      }

   }
}
