package standin.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

/**
 * The places the map stand-ins know (stubs/): what the Baidu search stand-in searches, and where the location
 * stand-in finds an address when Android's Geocoder has none.
 */
public final class Places {
    /** name, address, city, latitude, longitude, kinds */
    public static final Object[][] PLACES = {
            {"香洲中心公园", "香洲区凤凰北路1号", "珠海市", 22.27190, 113.57700, "公园,景点,步行"},
            {"凤凰路超市", "香洲区凤凰路12号", "珠海市", 22.27060, 113.57560, "超市,商户"},
            {"人民医院", "香洲区康宁路79号", "珠海市", 22.27410, 113.57240, "医院"},
            {"港湾银行", "香洲区凤凰路30号", "珠海市", 22.26950, 113.57820, "银行,ATM,商户"},
            {"海景小吃快餐", "香洲区吉大路8号", "珠海市", 22.26880, 113.57900, "美食,小吃快餐,商户"},
            {"凤凰大厦", "香洲区凤凰北路88号", "珠海市", 22.27300, 113.57650, "楼宇,公司"},
            {"香洲公交站", "香洲区凤凰北路", "珠海市", 22.27120, 113.57480, "公交站"},
            {"城东书店", "香洲区紫荆路5号", "珠海市", 22.27500, 113.57950, "书店,商户"},
            {"拱北口岸商场", "拱北迎宾南路", "珠海市", 22.21600, 113.54500, "商场,商户"},
            {"情侣路海滨公园", "香洲区情侣中路", "珠海市", 22.25900, 113.59200, "公园,景点,步行"},
            {"福田中心公园", "福田区红荔路", "深圳市", 22.54600, 114.06900, "公园,景点"},
            {"南山超市", "南山区南海大道", "深圳市", 22.52500, 113.93000, "超市,商户"},
    };

    /** The place nearest to a point within maxMetres, or null. */
    public static Object[] nearest(double latitude, double longitude, double maxMetres) {
        Object[] best = null;
        double bestDistance = maxMetres;
        LatLng at = new LatLng(latitude, longitude);
        for (Object[] p : PLACES) {
            double d = DistanceUtil.getDistance(at, new LatLng((Double) p[3], (Double) p[4]));
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }
}
