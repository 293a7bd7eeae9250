/*
 * Builds a message with one ACCOUNT field, sends it under service code 090801 with no servlet
 * request and prints the reply as XML, then flattens a small Message/Pay document into a map and
 * prints it.
 */
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiETFUtils;
import com.brinofen.util.HiServiceRequest;
import com.brinofen.util.XmlUtil;

// 先启动监听: java stubs/mngsvr/Listener.java 20100 &
public class Example {

	public static void main(String[] args) throws Exception {
		HiETF etf = HiETFFactory.createXmlETF();
		etf.setChildValue("ACCOUNT", "6225001");
		HiETF answer = HiServiceRequest.invoke(null, "090801", etf);
		System.out.println(HiETFUtils.convertToDocument(answer)
				.getRootElement().asXML());

		// For this input xmlToMap yields Messageid=M1, tradeCode=Pay and amount=100, per
		// XmlUtilTest.
		String message = "<Message id=\"M1\"><Pay id=\"P1\">"
				+ "<amount>100</amount></Pay></Message>";
		System.out.println(XmlUtil.xmlToMap(XmlUtil.getXml(message, "UTF-8")));
	}
}
