// Stand-in for AMap's input tips web service: places of the place list whose address
// (city + district + name) contains the keyword, within the query's city when limited;
// reported on the main Looper with rCode 1000.
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.Places;

import java.util.ArrayList;
import java.util.List;

public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<Tip>();
        String city = query.city;
        for (Places.Place p : Places.all()) {
            boolean inCity = !query.cityLimit || TextUtils.isEmpty(city) || city.equals(p.cityAdcode)
                    || city.equals(p.adcode) || city.equals(p.citycode) || p.city.startsWith(city);
            if (inCity && !TextUtils.isEmpty(query.keyword) && p.address().contains(query.keyword)) {
                tips.add(new Tip(p.name, p.province + p.city + p.district, new LatLonPoint(p.lat, p.lng)));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onGetInputtips(tips, 1000);
            }
        });
    }
}
