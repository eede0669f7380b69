package com.dalsara;

import com.alibaba.fastjson.JSONObject;

public interface BTListener {
    void receiverListener(JSONObject jsonObject, String action);
}
