/*
 * Turns XML into flat key-value objects. The two pull-parser methods take an InputStream or a
 * String, wrap a string in a byte stream, and walk the events once. They store every attribute,
 * and each element's non-blank text under that element's name, in one HashMap or JSONObject, so
 * nesting is lost and later keys overwrite earlier ones. parseXml instead builds a DOM and maps
 * each flashserver entry's name to its url. The methods share no state.
 */
package cn.lorrolor.servercenter;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

/**
 * Xml解析工具类
 * 
 */
public class XmlParseUtil {

	/**
	 * Tag for the warnings logged when input is null or of an unsupported type.
	 */
	private static final String	TAG	= "XmlParseUtil";

	/**
	 * 解析xml成HashMap
	 * 
	 * @param object 可以为InputStream或String
	 */
	public static Map<String, String> pullFromXMLToMap(Object object ) {
		// Null or unsupported input yields null, not an empty map, so callers must check for null.
		if ( object == null ) {
			Log.w(TAG, "pullFromXMLToMap failed! object is null!" );
			return null;
		}
		InputStream input = null;
		Map<String, String> map = null;
		try {
			if ( object instanceof InputStream ) {
				input = (InputStream) object;
			} else if ( object instanceof String ) {
				String xmlString = (String) object;
				// Bare ampersands are escaped only when the text holds no "&amp;" at all, so "a&b"
				// becomes "a&amp;b", while a string already holding "&amp;" goes through
				// unchanged.
				if ( xmlString.contains( "&amp;" ) == false ) {
					xmlString = xmlString.replaceAll( "&(?!(?:lt|gt|amp|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;" );
				}
				// The string is encoded with the platform default charset, and the parser below
				// decodes it as utf-8.
				input = new ByteArrayInputStream( xmlString.getBytes() );
			} else {
				Log.w( TAG, "pullFromXMLToMap failed! object type must be InputStream or String!" );
				return null;
			}
			// 获得pull解析器对象
			XmlPullParser parser = Xml.newPullParser();
			// 指定解析的文件和编码格式
			parser.setInput( input, "utf-8" );
			int event = parser.getEventType(); // 获得事件类型
			String attributeName = null;
			while ( event != XmlPullParser.END_DOCUMENT ) {
				switch ( event ) {
				case XmlPullParser.START_DOCUMENT:
					// START_DOCUMENT is the first event, so the map exists before any put.
					map = new HashMap<String, String>();
					break;
				case XmlPullParser.START_TAG:
					attributeName = parser.getName(); // 获得解析器当前元素的名称
					int count = parser.getAttributeCount();
					for ( int i = 0 ; i < count ; i++ ) {
						// Attributes from all elements share one map, so <a id="1"><b id="2"/></a>
						// ends with id=2.
						map.put( parser.getAttributeName( i ).trim(), parser.getAttributeValue( i ).trim() );
					}
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					if ( value != null ) {
						// Whitespace-only text such as indentation is skipped, so it never
						// overwrites a stored value.
						if ( value.trim().length() == 0 ) {
							break;
						}
						// The parser has already decoded entities, so a source "&amp;amp;" arrives
						// as "&amp;" and is stored as "&".
						value = value.replace( "&amp;", "&" );
						// Text is keyed by the most recent start tag, so <x>1</x><x>2</x> leaves
						// x=2.
						map.put( attributeName.trim(), value.trim() );
					}
				default:
					break;
				}
				event = parser.next(); // 获得下一个事件类型
			}
		} catch ( Exception e ) {
			// Errors are printed and swallowed, and whatever the map held at that point is
			// returned.
			e.printStackTrace();
		} finally {
			if ( input != null ) {
				try {
					// Closes the stream even when the caller supplied it, so it cannot be read
					// again afterwards.
					input.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		return map;
	}

	/**
	 * 解析xml成JSONObject
	 * @param object 可以为InputStream或String
	 */
	public static JSONObject pullFromXMLToJSON( Object object ) {
		// Same event walk as pullFromXMLToMap, but the results go into a JSONObject, whose put
		// likewise replaces an existing key.
		if ( object == null ) {
			Log.w( TAG, "pullFromXMLToMap failed! object is null!" );
			return null;
		}
		InputStream input = null;
		JSONObject jsonOj = null;
		try {
			if ( object instanceof InputStream ) {
				input = (InputStream) object;
			} else if ( object instanceof String ) {
				String xmlString = (String) object;
				// Same escaping rule as pullFromXMLToMap: it applies only when no "&amp;" is
				// present.
				if ( xmlString.contains( "&amp;" ) == false ) {
					xmlString = xmlString.replaceAll( "&(?!(?:lt|gt|amp|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;" );
				}
				input = new ByteArrayInputStream( xmlString.getBytes() );
			} else {
				Log.w( TAG, "pullFromXMLToMap failed! object type must be InputStream or String!" );
				return null;
			}
			// 获得pull解析器对象
			XmlPullParser parser = Xml.newPullParser();
			// 指定解析的文件和编码格式
			parser.setInput( input, "utf-8" );
			int event = parser.getEventType(); // 获得事件类型
			String attributeName = null;
			while ( event != XmlPullParser.END_DOCUMENT ) {
				switch ( event ) {
				case XmlPullParser.START_DOCUMENT:
					jsonOj = new JSONObject();
					break;
				case XmlPullParser.START_TAG:
					attributeName = parser.getName(); // 获得解析器当前元素的名称
					int count = parser.getAttributeCount();
					for ( int i = 0 ; i < count ; i++ ) {
						jsonOj.put( parser.getAttributeName( i ).trim(), parser.getAttributeValue( i ).trim() );
					}
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					if ( value != null ) {
						if ( value.trim().length() == 0 ) {
							break;
						}
						value = value.replace( "&amp;", "&" );
						jsonOj.put( attributeName.trim(), value.trim() );
					}
				default:
					break;
				}
				event = parser.next(); // 获得下一个事件类型
			}
		} catch ( Exception e ) {
			// As in the map version, a failure returns the partly filled object.
			e.printStackTrace();
		} finally {
			if ( input != null ) {
				try {
					input.close();
				} catch ( IOException e ) {
					e.printStackTrace();
				}
			}
		}
		return jsonOj;
	}
	
	
	
	
	/**
	 * Parses the stream into a DOM and maps each flashserver's first name text to its first url
	 * text, returning null on any failure.
	 */
	public static JSONObject parseXml( InputStream inputStream  ){
		JSONObject json = null ;
		try {
			// 创建解析XML的工厂类的对象
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// 禁止DOCTYPE及外部实体
			try {
				// Refuses DOCTYPE declarations where the parser supports this feature; otherwise
				// only setExpandEntityReferences(false) applies.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性
			}
			factory.setExpandEntityReferences(false);
			//创建解析XML的对象
			DocumentBuilder builder =  factory.newDocumentBuilder();
			//解析XML文件
			Document document = builder.parse(inputStream);
			//xml对象获取根节点
			Element elm = document.getDocumentElement();
			Log.i( "test", "根标签：" + elm.getNodeName() ) ;
			// Matches flashserver elements at any depth below the root, in document order.
			NodeList list = elm.getElementsByTagName("flashserver");
			
			json = new JSONObject() ;
			//遍历xml文件的标签节点
			for ( int i = 0 ; i < list.getLength() ; i++ ) {

				Element flashserver = (Element) list.item( i ) ;
				flashserver.getAttribute("id");
				
				// Only the first name, url and use descendants are read; any others are ignored.
				Element name = (Element)flashserver.getElementsByTagName("name").item(0);
				String nString = name.getTextContent();
				
				Element url = (Element)flashserver.getElementsByTagName("url").item(0);
				String uString = url.getTextContent();

				Element useElement = (Element)flashserver.getElementsByTagName("use").item(0);
				if ( useElement != null ) {
					String useValue = useElement.getTextContent() ;
					// The comparison is case-sensitive: use "true" stores key "Main@@", while
					// "false" or "TRUE" stores nothing, and with no use element the key is plain
					// "Main".
					if ( useValue != null && useValue.equals( "true" ) ) {
						json.put( nString + "@@" , uString );
					}
				} else {
					json.put( nString, uString );
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Discards any partial result; the stream is left open, so the caller still owns it.
			json = null ;
		}
		return json ;
	}
	
}
