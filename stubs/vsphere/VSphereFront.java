/*
 * Stand-in for an ESXi host, not part of the program: the HTTPS front of the vSphere simulator
 * (main.go). It forwards each SOAP call to the simulator and, since vijava 5.1 fails on any
 * element its classes have no field for and the simulator speaks a newer API, removes those
 * elements from each answer, drops values whose xsi type vijava has no class for, and writes the
 * xsi type attribute with the prefix xsi, as vijava reads it. run.sh starts it.
 *
 * Usage: java -cp <dependencies>:<this folder's classes> VSphereFront PORT SIMULATOR KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.ws.VimStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class VSphereFront {
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String VIM = "com.vmware.vim25.";

	public static void main(String[] args) throws Exception {
		char[] password = args[3].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[2])) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> forward(exchange, args[1]));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private static void forward(HttpExchange exchange, String simulator) throws IOException {
		HttpURLConnection call = (HttpURLConnection) new URL("http://" + simulator + exchange.getRequestURI()).openConnection();
		call.setRequestMethod(exchange.getRequestMethod());
		for (String header : new String[] { "Content-Type", "Cookie", "SOAPAction" }) {
			String value = exchange.getRequestHeaders().getFirst(header);
			if (value != null) {
				call.setRequestProperty(header, value);
			}
		}
		if (exchange.getRequestMethod().equals("POST")) {
			call.setDoOutput(true);
			try (InputStream in = exchange.getRequestBody(); OutputStream out = call.getOutputStream()) {
				in.transferTo(out);
			}
		}
		int status = call.getResponseCode();
		byte[] body;
		try (InputStream in = status < 400 ? call.getInputStream() : call.getErrorStream()) {
			body = in.readAllBytes();
		}
		try {
			body = fitToVijava(body);
		} catch (Exception e) {
			// not SOAP: passed on as it came
		}
		String cookie = call.getHeaderField("Set-Cookie");
		if (cookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", cookie);
		}
		exchange.getResponseHeaders().add("Content-Type", call.getContentType());
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static byte[] fitToVijava(byte[] body) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		for (Element answer : children(children(document.getDocumentElement()).get(0))) {
			String name = answer.getLocalName();
			if (name.endsWith("Response")) {
				// The top class is the return type of the VimStub method named like the answer.
				Class<?> type = Object.class;
				for (Method method : VimStub.class.getMethods()) {
					if (method.getName().equalsIgnoreCase(name.substring(0, name.length() - "Response".length()))) {
						type = elementType(method.getReturnType());
					}
				}
				for (Element value : children(answer)) {
					fit(value, type);
				}
			} else {
				for (Element detail : children(answer)) {
					for (Element fault : children(detail)) {
						fit(fault, Object.class);
					}
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	/**
	 * Keeps of the element only what the class of its xsi type, else the declared class, has a
	 * public field for.
	 */
	private static void fit(Element element, Class<?> declared) {
		Class<?> type = declared;
		String xsiType = takeXsiType(element);
		if (xsiType != null && !xsiType.startsWith("xsd:")) {
			try {
				type = Class.forName(VIM + xsiType);
			} catch (ClassNotFoundException e) {
				element.getParentNode().removeChild(element);
				return;
			}
		}
		if (!type.getName().startsWith(VIM) || type.isEnum()) {
			return;
		}
		for (Element child : children(element)) {
			try {
				fit(child, elementType(type.getField(child.getLocalName()).getType()));
			} catch (NoSuchFieldException e) {
				element.removeChild(child);
			}
		}
	}

	/**
	 * Finds the xsi type attribute under whatever prefix the simulator gave it, and writes it
	 * again with the prefix xsi.
	 */
	private static String takeXsiType(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (XSI.equals(attribute.getNamespaceURI()) && attribute.getLocalName().equals("type")) {
				String value = attribute.getValue();
				element.removeAttributeNode(attribute);
				element.setAttributeNS(XSI, "xsi:type", value);
				return value;
			}
		}
		return null;
	}

	private static Class<?> elementType(Class<?> type) {
		return type.isArray() ? type.getComponentType() : type;
	}

	private static List<Element> children(Node node) {
		List<Element> elements = new ArrayList<Element>();
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				elements.add((Element) child);
			}
		}
		return elements;
	}
}
