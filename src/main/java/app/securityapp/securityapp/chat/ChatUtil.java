/*
 * Turns a flat map of string chat fields into a ChatMessage, and the "tipo" value decides which
 * keys are read. A "date" entry gets only its type and creation time. Every other type also gets
 * its id, sender, name and the three flags, plus the keys tied to its own type. The class keeps no
 * state, so one instance can serve any number of calls.
 */
package app.securityapp.securityapp.chat;

import app.securityapp.securityapp.model.ChatMessage;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ChatUtil {

    public ChatUtil(){

    }

    /**
     * Values are copied as strings. A missing key gives null from Map.get and is set as such,
     * except the link keys, which are set only when present. The message is returned even when
     * filling stops early.
     */
    public ChatMessage fillChatMessage(Map<String, String> data){
        ChatMessage message = new ChatMessage();
        try {

            message.setTipo(data.get("tipo"));
            message.setCreated(data.get("created_at"));

            // The equals checks below dereference getTipo, so each branch depends on the tipo
            // value set just above.
            if (!message.getTipo().equals("date")) {

                message.setId(data.get("_id"));
                message.setUserId(data.get("user_id"));
                message.setName(data.get("fullname"));

                // Audio entries carry no msg text. Every other non-date type keeps its msg,
                // including image, file and location.
                if (!message.getTipo().equals("audio"))
                    message.setMsg(data.get("msg"));

                if (message.getTipo().equals("image"))
                    message.setImage(data.get("image"));

                if (message.getTipo().equals("audio")){
                    message.setAudio(data.get("audio"));
                    message.setDuration(data.get("duration"));
                }

                if (message.getTipo().equals("link")) {
                    if (data.get("link_host") != null)
                        message.setLinkHost(data.get("link_host"));

                    if (data.get("link_image") != null)
                        message.setLinkImage(data.get("link_image"));

                    if (data.get("link_title") != null)
                        message.setLinkTitle(data.get("link_title"));

                    if (data.get("link_description") != null)
                        message.setLinkDescription(data.get("link_description"));
                }

                if (message.getTipo().equals("file")) {
                    message.setFiletype(data.get("filetype"));
                    message.setFilename(data.get("filename"));
                }

                if (message.getTipo().equals("location")){
                    // Coordinates are stored as [lng, lat]
                    JSONArray coords = new JSONArray(data.get("location"));
                    message.setLat(Double.parseDouble(coords.get(1).toString()));
                    message.setLng(Double.parseDouble(coords.get(0).toString()));
                }

                // Boolean.parseBoolean yields true only for "true" in any letter case, so a
                // missing flag becomes false.
                message.setReaded(Boolean.parseBoolean(data.get("readed")));
                message.setReceived(Boolean.parseBoolean(data.get("received")));
                message.setThik(Boolean.parseBoolean(data.get("thik")));
            }
        }catch (JSONException e){ }
        return message;
    }

}
