/*
 * Checks XmlParseUtil.parseXml on small SDK configs built in memory: each flashserver's url is
 * stored under a key taken from its name, and an input it rejects gives null for the whole result.
 */
package cn.lorrolor.servercenter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class XmlParseUtilTest {

    /**
     * Wraps the given server elements in a config root behind a UTF-8 XML declaration.
     */
    private static InputStream xml(String servers) throws Exception {
        return new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?><config>" + servers + "</config>")
                .getBytes("UTF-8"));
    }

    @Test
    public void readsTheFlashServersOfAnSdkConfig() throws Exception {
        JSONObject servers = XmlParseUtil.parseXml(xml(
                "<flashserver id=\"1\"><name>gate</name><url>http://127.0.0.1:8080/gate</url></flashserver>"
                        + "<flashserver id=\"2\"><name>test</name><url>http://127.0.0.1:8081</url><use>true</use></flashserver>"
                        + "<flashserver id=\"3\"><name>old</name><url>http://127.0.0.1:8082</url><use>false</use></flashserver>"));
        assertEquals("http://127.0.0.1:8080/gate", servers.getString("gate"));
        // A server marked use true is stored under its name with "@@" added, one marked use false
        // is left out, and one without use keeps its plain name.
        assertEquals("http://127.0.0.1:8081", servers.getString("test@@"));
        assertFalse(servers.has("old@@") || servers.has("old"));
        // Only the gate and test entries remain.
        assertEquals(2, servers.length());
    }

    @Test
    public void aServerWithoutUrlOrADoctypeDiscardsTheWholeResult() throws Exception {
        // One flashserver lacks a url, so nothing is returned, not even the valid gate entry.
        assertNull(XmlParseUtil.parseXml(xml(
                "<flashserver><name>gate</name><url>http://127.0.0.1:8080</url></flashserver>"
                        + "<flashserver><name>broken</name></flashserver>")));
        // A config that declares a DOCTYPE also gives null.
        assertNull(XmlParseUtil.parseXml(new ByteArrayInputStream(
                "<!DOCTYPE config [<!ENTITY e \"x\">]><config/>".getBytes("UTF-8"))));
    }
}
