package com.bravoria.soda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravoria.dataTypes.nv_type;
import com.bravoria.dataTypes.xmlResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.portalStandIn;

/**
 * The jobs of the server, started by XMLsoda2javaserver.main on a copy of the shipped install
 * folder, with the naming service, the portal and agent stand-ins, and XML data served over HTTP.
 */
public class XMLsoda2javaserverTest
{
	private static final String ARTIFACT = "e:db:tables:Cars:make";
	private static Path install;
	private static Process names, server;
	private static portalStandIn portal;
	private static HttpServer data;
	/**
	 * The HTTP handler's thread reads this while a test thread sets it, hence volatile.
	 */
	private static volatile boolean hold = false;
	private static String url;

	@BeforeClass
	public static void start() throws Exception{
		install = Files.createTempDirectory("install");
		Path bin = Files.createDirectories(install.resolve("bin"));
		Files.createDirectories(install.resolve("work"));
		int port;
		// Port 0 picks a free port, and the socket is closed at once so that the name server can
		// take that port.
		try(ServerSocket free = new ServerSocket(0)){port = free.getLocalPort();}
		// Every line beginning "location=" gets the name server's port, so the server looks up
		// names there.
		Files.writeString(bin.resolve("xmlserver.ini"),Files.readString(Path.of("install/bin/xmlserver.ini")).replaceAll("location=.*","location=localhost:" + port));
		Files.copy(Path.of("install/errabort.htm"),install.resolve("errabort.htm"));
		Files.copy(Path.of("stubs/xmlagents.exe"),bin.resolve("xmlagents.exe"));
		data = HttpServer.create(new InetSocketAddress("localhost",0),0);
		data.createContext("/",exchange -> {
			// The exchange is neither answered nor closed, so the agent waits until its 3-second
			// read timeout and reports a timeout.
			if(hold){return;}
			byte[] xml = "<car><title>Cars</title><make>Volvo</make></car>".getBytes();
			// Any path starting with /denied gets 403, which the agent turns into accessDenied.
			// Every other path gets the same XML.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/denied") ? 403 : 200,xml.length);
			exchange.getResponseBody().write(xml);
			exchange.close();
		});
		data.start();
		url = "http://localhost:" + data.getAddress().getPort();
		names = java(install,"com.sun.corba.ee.impl.naming.cosnaming.TransientNameServer","-ORBInitialPort","" + port);
		await(install,"Ready.");
		portal = portalStandIn.start("localhost:" + port,"stubs/templates",install.resolve("xmlserver.ior").toString());
		// The server runs in bin with -Dir "..", so its relative paths such as ../templates and
		// ../work resolve inside install.
		server = java(bin,"com.bravoria.soda.XMLsoda2javaserver","-Dir","..","-Ini","xmlserver.ini");
		await(bin,"Ready for service...");
	}

	@AfterClass
	public static void stop() throws Exception{
		// The server is stopped and awaited before the folder is deleted. Reverse order deletes
		// children before their folders, because File.delete only removes empty folders.
		server.destroy();
		server.waitFor();
		names.destroy();
		portal._orb().destroy();
		data.stop(0);
		Files.walk(install).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	private static Process java(Path folder,String... command) throws Exception{
		// The child runs on this same JVM and gets the test classpath, so it sees the server, the
		// stubs and the name server.
		ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"),"bin","java").toString());
		builder.command().addAll(Arrays.asList(command));
		builder.environment().put("CLASSPATH",System.getProperty("java.class.path"));
		// Output and errors go to output.txt in the child's own folder, which await reads.
		return builder.directory(folder.toFile()).redirectErrorStream(true).redirectOutput(folder.resolve("output.txt").toFile()).start();
	}

	private static void await(Path folder,String line) throws Exception{
		// The loop polls every 100 ms for up to 600 tries, about 60 seconds, and then fails with
		// the output read so far as the message.
		for(int tries = 0;!Files.readString(folder.resolve("output.txt")).contains(line);tries++){
			assertTrue(Files.readString(folder.resolve("output.txt")),tries < 600);
			Thread.sleep(100);
		}
	}

	/**
	 * Templates go under install/templates, which the server sees as ../templates from bin.
	 */
	private static void template(String name,String content) throws Exception{
		Path file = install.resolve("templates").resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file,content);
	}

	private static String[] generate(String request,String artifactID,boolean check){
		return portal.instance.Generate_parametersOnly(request,artifactID,new nv_type[]{new nv_type("user","me")},check);
	}

	@Test
	public void startBindsTheServerToThePortal() throws Exception{
		assertTrue(Files.readString(install.resolve("xmlserver.ior")).startsWith("IOR:"));
		assertTrue(portal.instance.artifact_exists(ARTIFACT));
		//A server whose agent cannot be started says so and ends.
		Path bare = Files.createDirectories(install.resolve("bare/bin"));
		Files.copy(install.resolve("bin/xmlserver.ini"),bare.resolve("xmlserver.ini"));
		Process alone = java(bare,"com.bravoria.soda.XMLsoda2javaserver","-Dir","..","-Ini","xmlserver.ini");
		boolean ended = alone.waitFor(60,TimeUnit.SECONDS);
		alone.destroy();
		assertTrue(ended);
		assertEquals(1,alone.exitValue());
		assertTrue(Files.readString(bare.resolve("output.txt")).contains("Could not contact XMLAgent"));
	}

	@Test
	public void generateFillsTheTemplateWithTheData() throws Exception{
		template("cars.htm","<title><!--~!title></title><!--~!make> “V70”");
		// A request is template`artifact`url. The second element is the XML's title, which the
		// agent writes to ../Output.txt. The work file is gone once generate returns.
		assertArrayEquals(new String[]{"<title>Cars</title>Volvo \"V70\"","Cars"},generate("cars`" + ARTIFACT + "`" + url,"car1",false));
		assertFalse(Files.exists(install.resolve("work/car1.htm")));
		//A wildcard artifact with a template in the template folder itself.
		assertArrayEquals(new String[]{"<title>Cars</title>Volvo \"V70\"","Cars"},generate("cars`*`" + url,"car8",false));
	}

	@Test
	public void filesGivesEachFileOfThePageThenCleansUp() throws Exception{
		template("pics.htm","<!--~!make>");
		template("pics_files/a.txt","A");
		template("pics_files/b.txt","BB");
		generate("pics`" + ARTIFACT + "`" + url,"car2",false);
		TreeMap<String,String> files = new TreeMap<String,String>();
		// Files are drained until none remain. The TreeMap orders them by name, so the order of
		// delivery doesn't matter.
		while(portal.instance.hasMoreFiles("car2")){
			xmlResponse file = portal.instance.getNextFile("car2");
			files.put(file.name,new String(file.file));
		}
		assertEquals("{a.txt=A, b.txt=BB}",files.toString());
		portal.instance.cleanUp("car2");
		assertFalse(Files.exists(install.resolve("work/car2_files")));
		//An empty last file is handed on too.
		template("blank.htm","<!--~!make>");
		template("blank_files/empty.txt","");
		generate("blank`" + ARTIFACT + "`" + url,"car9",false);
		assertTrue(portal.instance.hasMoreFiles("car9"));
		assertEquals("empty.txt",portal.instance.getNextFile("car9").name);
	}

	@Test
	public void timeoutAnswersTheTimeoutPageAndTheCheckThePage() throws Exception{
		template("slow.htm","<!--~!make>");
		// The text after "¤¤" comes back as the third element of the answer.
		String request = "slow`" + ARTIFACT + "`" + url + "¤¤extra";
		hold = true;
		String[] answer = generate(request,"car3",false);
		assertEquals("timeout",answer[1]);
		assertEquals("extra",answer[2]);
		assertTrue(answer[0],answer[0].contains("\"" + url + "/manager?templateID=slow&artifactID=e%3Adb%3Atables%3ACars%3Amake&xmltimeoutcheck=1\""));
		//A check with no work file left behind aborts.
		assertArrayEquals(new String[]{Files.readString(install.resolve("errabort.htm")),"back"},generate(request,"car4",true));
		hold = false;
		// The same artifactID, checked again once the data server answers, now gets the filled
		// page.
		assertArrayEquals(new String[]{"Volvo","Cars"},generate(request,"car3",true));
	}

	@Test
	public void ancestorsAreTheAgents(){
		assertEquals("tables:Cars",portal.instance.getAncestors(ARTIFACT,new nv_type[0]));
	}

	@Test
	public void locateTemplateTakesTheFirstThatIsThere() throws Exception{
		//None: the artifact's own folder, which gives the error answer of a template that isn't there.
		assertArrayEquals(new String[]{"templatenotfound:../templates/e/db/tables/Cars/make/order.htm","error",""},generate("order`" + ARTIFACT + "`" + url,"car5",false));
		// The templates are written lowest priority first. Each new one must win over those
		// already written, so this list is the search order reversed.
		String[][] chosen = {{"e/db/Cars.htm","ancestor"},{"e/db/tables.htm","first ancestor"},{"db.htm","second part"},
			{"e/db/order.htm","granular"},{"e/order.htm","cluster"},{"order.htm","template folder"}};
		for(String[] template : chosen){
			template(template[0],template[1]);
			assertEquals(template[1],generate("order`" + ARTIFACT + "`" + url,"car5",false)[0]);
		}
	}

	@Test
	public void errorsAnswerTheAgentsErrorOrAbort() throws Exception{
		template("denied.htm","<!--~!make>");
		assertArrayEquals(new String[]{"error:accessDenied","error","extra"},generate("denied`" + ARTIFACT + "`" + url + "/denied¤¤extra","car6",false));
		// With artifactID "../car7", the answer is the abort page with "back", even though the URL
		// is not a denied one.
		assertArrayEquals(new String[]{Files.readString(install.resolve("errabort.htm")),"back"},generate("denied`" + ARTIFACT + "`" + url,"../car7",false));
	}
}
