/*
 * Turns a message string into a JSONArray of block objects carrying text, textSize and textStyles.
 * Plain text, or JSON with a "message" key, becomes one size-14 block whose style range covers the
 * whole text. A JSON object with "blocks" is walked block by block: each block type is mapped to a
 * size, and the first entity range is resolved through entityMap into richType and data. Null is
 * returned for empty input, an empty blocks array or any parse failure.
 */
package cn.lorrolor.richtext;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RichTextBean {


    public JSONArray parseRichText(String str) {

        JSONArray jsoa = null;
        if (TextUtils.isEmpty(str)) {
             return null;
        }
        try {

            // The "blocks" test is on the raw text, so non-JSON text containing that word, or a
            // JSON object without it, takes the single-block path.
            if (!str.contains("blocks") || !isJsonObject(str)) {
                jsoa = new JSONArray();

                JSONObject jsoO =  new JSONObject();
                String text;
                // For example, {"message":"hi"} yields the text "hi"; JSON without a message value
                // yields "".
                if (str.contains("message") && isJsonObject(str)) {
                    Log.i("sysmsg",str);
                    JSONObject jso = new JSONObject(str);
                    text = jso.optString("message","");
                    jsoO.put("text", text);
                }else {
                    text = str;
                    jsoO.put("text", str);
                }


                JSONArray jsa = new JSONArray();
                JSONObject jsoc = new JSONObject();
                jsoc.put("offset", 0);
                // The single style range spans the whole text; for "hello" it is offset 0, length
                // 5.
                jsoc.put("length", text.length());
                jsa.put(jsoc);
                jsoO.put("textSize", 14);
                // textStyles is stored as a JSON string, not as an array, matching the block path
                // below.
                jsoO.put("textStyles", jsa.toString());

                jsoa.put(jsoO);

            }else {


                JSONObject jso = new JSONObject(str);

                // Throws if the text mentions "blocks" but the object has no such array; the outer
                // catch then returns null.
                JSONArray jsonArray = jso.getJSONArray("blocks");

                if (jsonArray.length() == 0) {
                    jsoa = null;
                }else {
                    int j = jsonArray.length();

                    JSONObject jsoO;
                    JSONObject jsonObject;
                    JSONArray jsoa2;

                    jsoa = new JSONArray();


                    for (int i = 0; i < j; i++) {

                        jsoO = new JSONObject();


                        jsonObject = jsonArray.getJSONObject(i);

                        String text = jsonObject.optString("text");

                        String type = jsonObject.optString("type");
                        int textSize = 14;

                        String richType = "";

                        String data= "";



                        // Missing or unknown types keep 14; the header types run from 22 for
                        // header-one down to 12 for header-six.
                        if("unstyled".equals(type)) {
                            textSize=14;
                        } else if("header-one".equals(type)) {
                            textSize=22;
                        }else if("header-two".equals(type)) {
                            textSize=20;
                        }else if("header-three".equals(type)) {
                            textSize=18;
                        }else if("header-four".equals(type)) {
                            textSize=16;
                        }else if("header-five".equals(type)) {
                            textSize=14;
                        }else if("header-six".equals(type)) {
                            textSize=12;
                        }

                        jsoa2= null;

                        if (jsonObject.has("inlineStyleRanges")) {
                            jsoa2 =  jsonObject.getJSONArray("inlineStyleRanges");
                        }

                        if(jsonObject.has("entityRanges")) {

                            try {
                                JSONArray jsonArray1 = jsonObject.getJSONArray("entityRanges");
                                // Only the first entity range is used. Its key is looked up in
                                // entityMap as a string, so key 0 reads entry "0".
                                if (jsonArray1.length() != 0) {
                                    JSONObject jsonObject1 = jsonArray1.getJSONObject(0);
                                    int optInt = jsonObject1.optInt("key");

                                    JSONObject jso2 = jso.getJSONObject("entityMap");

                                    JSONObject jso23 = jso2.getJSONObject(optInt + "");


                                    richType = jso23.optString("type");

                                    if ("image".equals(richType)) {
                                        data = jso23.getJSONObject("data").optString("src");
                                    } else if ("link".equals(richType)) {
                                        data = jso23.getJSONObject("data").optString("url");
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                        jsoO.put("text", text);
                        jsoO.put("textSize", textSize);
                        // Blocks without inlineStyleRanges get no textStyles key at all.
                        if (jsoa2 != null) {
                            jsoO.put("textStyles", jsoa2.toString());
                        }

                        jsoO.put("richType", richType);
                        jsoO.put("data", data);
                        jsoa.put(jsoO);

                    }
                }

            }



        }catch (Exception e) {
            e.printStackTrace();
            // Any failure discards the partly built array rather than returning part of it.
            jsoa = null;
        }

        return jsoa;
    }

    private boolean isJsonObject(String str) {
        try {
            // Parses the whole string just to test it, so the single-block path may parse the same
            // input up to three times.
            new JSONObject(str);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
