package com.belmedor.busassistant.util.bdyuyin;

/**
 * Gson target for the params of an asr.finish event. desc tells success ("Speech Recognize success.") from
 * the failures; field names keep the JSON keys.
 */
public class AsrFinishJsonData {

    private String error;

    private String desc;

    private OriginResult origin_result;

    public String getDesc() {
        return desc;
    }
}
