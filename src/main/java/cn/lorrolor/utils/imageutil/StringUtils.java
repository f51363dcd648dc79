/*
 * Reports whether a string parses as an int; decimals, out-of-range values and null give false.
 */
package cn.lorrolor.utils.imageutil;

public class StringUtils {

	/**
	 * 判断字符串是否是数字
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isNumber(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
