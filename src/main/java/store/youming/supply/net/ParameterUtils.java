/*
 * Collects request parameters in a map sorted by name, dropping empty and zero values and
 * rejecting repeated names; callers add through either addStringParam overload and read the sorted
 * map with getParamsMap.
 */
package store.youming.supply.net;

import java.util.Comparator;
import java.util.TreeMap;

import store.youming.supply.utils.StringUtil;

/**
 * 请求体辅助类
 */

public final class ParameterUtils {

    /**
     * 按参数名排序的参数表
     */
    TreeMap<String, String> paramsMap;

    public ParameterUtils() {
        // Keys compare by their string form, so iteration is alphabetical; a null on either side
        // counts as equal.
        paramsMap = new TreeMap<>(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 != null && o2 != null) {
                    return String.valueOf(o1).compareTo(String.valueOf(o2));
                }
                return 0;
            }
        });
    }


    private void addParam(String k, String v) {
        if (StringUtil.isEmpty(k)) {
            return;
        }
        if (StringUtil.isEmpty(v)) {
            return;
        }
        // Zero values are also dropped.
        if ("0".equals(v)) {
            return;
        }
        // A name already holding a value makes a second add of that name throw.
        if (!StringUtil.isEmpty(paramsMap.get(k))) {
            throw new IllegalArgumentException("该参数名{ " + k + " }不可重复添加.");
        } else {
            paramsMap.put(k, v);
        }
    }

    public void addStringParam(String k, String v) {
        addParam(k, v);
    }

    /**
     * addStringParam("page", 0) stores nothing, because "0" is dropped.
     */
    public void addStringParam(String k, int v) {
        addParam(k, String.valueOf(v));
    }

    public TreeMap<String, String> getParamsMap() {
        return paramsMap;
    }

    public void setParamsMap(TreeMap<String, String> paramsMap) {
        this.paramsMap = paramsMap;
    }

}
