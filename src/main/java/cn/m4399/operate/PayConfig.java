/*
 * The pay server's reply model. isValid accepts the body only when it has code 200 and a result
 * object, and then parse fills the game union, flags, currency and channel list. ChannelStore
 * builds its key from gameUnion. isInvalid marks a config that parsed but has nothing to pay with.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's pay settings from the pay server.
 */
public class PayConfig implements ResponseModel {
    public String gameUnion;
    public boolean virtualEnabled;
    public String defaultChannel;
    public PriceConfig currency;
    private final List<PayChannel> channels = new ArrayList<>();

    @Override
    public boolean isValid(int httpCode, JSONObject json) {
        // The code is compared as text, so both 200 and "200" pass.
        return new JsonChecker().expect(200, "code").require("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject result = json.optJSONObject("result");
        // result is present here because isValid required it.
        gameUnion = result.optString("game_union");
        virtualEnabled = result.optInt("virtual") == 1;
        defaultChannel = result.optString("default_channel");
        JSONObject price = result.optJSONObject("currency");
        // Without a currency object the rate is 1 and the unit is empty.
        currency = price == null ? new PriceConfig(1, "")
                : new PriceConfig(price.optInt("rate", 1), price.optString("unit"));
        JSONArray list = result.optJSONArray("channels");
        // A missing channels array leaves the list empty, which isInvalid then reports.
        for (int i = 0; list != null && i < list.length(); i++) {
            PayChannel channel = new PayChannel();
            channel.parse(list.optJSONObject(i));
            channels.add(channel);
        }
    }

    public List<PayChannel> getChannels() {
        return channels;
    }

    public PayChannel getChannel(String id) {
        for (PayChannel channel : channels) {
            // Returns the first match by id. parse never leaves an id null, so a null id finds
            // nothing.
            if (TextUtils.equals(id, channel.id)) {
                return channel;
            }
        }
        return null;
    }

    public boolean isInvalid() {
        return TextUtils.isEmpty(gameUnion) || channels.isEmpty();
    }
}
