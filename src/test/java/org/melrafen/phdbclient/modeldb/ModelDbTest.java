/*
 * Exercises the ModelDb client singleton against a local ModelDbServer on port 80. The server has
 * a temporary home folder and a users file with two accounts. startServer is synchronized and
 * guarded by the null check on server, so any test class may call it, but only the first call
 * creates the folder, server and client settings. Other test classes reuse root, server, done,
 * auth and register from here. Requests return Futures: done waits up to ten seconds for the
 * Response. auth also waits for the token to change and for the Swing queue to drain.
 */
package org.melrafen.phdbclient.modeldb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.melrafen.phdbclient.modeldb.PostMyModelApi.Dto.AccessControl;
import org.melrafen.phdbclient.preferences.SystemProperty;

import modeldb.ModelDbServer;

/**
 * The client's requests against the stand-in server of stubs/modeldb, on port 80 of this machine.
 */
public class ModelDbTest {
	/**
	 * The client singleton that every test here drives.
	 */
	static final ModelDb db = ModelDb.getInstance();
	/**
	 * Whether the client could reach a server before this run started its own. The login test
	 * asserts that it could not, meaning nothing else was answering on that port.
	 */
	static boolean aliveBeforeStart;
	public static ModelDbServer server;
	/** The home of the client and the server's data, shared by all client tests of this run. */
	public static File root;

	/** Starts the stand-in server once for all client tests and initialises the client against it. */
	public static synchronized void startServer() throws Exception {
		if (server != null) {
			return;
		}
		// root lives for the whole run and is removed by a shutdown hook rather than after each
		// test, because all client tests share it.
		root = Files.createTempDirectory("modeldb-test").toFile();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> FileUtils.deleteQuietly(root)));
		// Pointing user.home at root keeps whatever the client stores in its home folder inside
		// root.
		System.setProperty("user.home", root.getPath());
		File data = new File(root, "modeldb");
		data.mkdirs();
		// The server's account file, with an account name and its password on each line.
		Files.write(new File(data, "users").toPath(), "alice secret\nbob hunter2\n".getBytes());
		// Checked before the server below starts listening.
		aliveBeforeStart = db.isServerAlived();
		server = new ModelDbServer(80, data);
		SystemProperty.init(new String[] { "--log" });
	}

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	public static Response done(Future<?> request) throws Exception {
		// Throws TimeoutException if no result arrives within ten seconds; the cast assumes every
		// request ends in a Response.
		return (Response) request.get(10, TimeUnit.SECONDS);
	}

	/** A login's state is set by its DONE listener, on the Swing thread, after the result; the credentials are stored when it ends. */
	public static Response auth(Future<?> request) throws Exception {
		String before = db.getToken();
		Response res = done(request);
		// A failed login leaves the token as it was, so hasError ends the wait instead of waiting
		// for a change that never comes.
		while (!res.hasError() && java.util.Objects.equals(before, db.getToken())) {
			Thread.sleep(20);
		}
		// An empty task queued here runs after the login's DONE listener, so the login state is
		// complete on return.
		javax.swing.SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		return res;
	}

	static File model(String name) throws Exception {
		File f = new File(root, name);
		// The name is written into the content, so each model file differs from the others.
		Files.write(f.toPath(), ("<is:insilico-model name='" + name + "'/>").getBytes());
		return f;
	}

	public static PostMyModelApi.Response register(String name, AccessControl access, String creator) throws Exception {
		PostMyModelApi.Dto dto = new PostMyModelApi.Dto(model(name), access);
		// A null creator makes isEmpty true, so no creator name is attached.
		dto.addCreatorInformation(creator(creator));
		return (PostMyModelApi.Response) done(db.postMyModel(dto));
	}

	static PostMyModelApi.Dto.ICreatorInformation creator(String creator) {
		// Only the creator name varies. The mail and organization are the same for every model.
		return new PostMyModelApi.Dto.ICreatorInformation() {
			public boolean isEmpty() {
				return creator == null;
			}

			public String getEmail() {
				return "ann@example.org";
			}

			public String getCreatorName() {
				return creator;
			}

			public String getOrganization() {
				return "Osaka";
			}
		};
	}

	/** Searches with the boxes whose keys (mid, mname, mcreator) are listed ticked. */
	static List<String> search(String word, String keys) throws Exception {
		GetModelListApi.Dto.ISearchConfiguration conf = new GetModelListApi.Dto.ISearchConfiguration() {
			public String getKeyword() {
				return word;
			}

			public boolean isCheckedModelId() {
				// keys is matched with contains, so "mid,mname" ticks both boxes. The description
				// and paper boxes are always unticked.
				return keys.contains("mid");
			}

			public boolean isCheckedModelCreator() {
				return keys.contains("mcreator");
			}

			public boolean isCheckedModelName() {
				return keys.contains("mname");
			}

			public boolean isCheckedModelDescription() {
				return false;
			}

			public boolean isCheckedPaperAuthors() {
				return false;
			}

			public boolean isCheckedPaperTitle() {
				return false;
			}
		};
		return names(((GetModelListApi.Response) done(db.requestModelList(new GetModelListApi.Dto(conf)))).getModelList());
	}

	static List<String> names(List<Map> rows) {
		List<String> names = new ArrayList<String>();
		for (Map row : rows) {
			// Each row becomes name:version:owner. For example, liver.phml at version 2, read by
			// the account that registered it, gives "liver:2:true".
			names.add(row.get("modelname") + ":" + row.get("phml_version") + ":" + row.get("owner"));
		}
		return names;
	}

	@Test(timeout = 30000)
	public void loginChecksCredentialsRemembersThemAndLogoutForgetsThem() throws Exception {
		// Fails if anything was already answering on port 80 before the server started.
		assertFalse(aliveBeforeStart);
		assertTrue(db.isServerAlived());
		done(db.logout());
		// A wrong password comes back as a response error and leaves the client logged out.
		assertTrue(done(db.login("alice", "wrong")).hasResponseError());
		assertFalse(db.isLogined());

		auth(db.login("alice", "secret"));
		assertTrue(db.isLogined());
		String token = db.getToken();

		// A start logs in again with what the last login stored.
		auth(db.autologin());
		assertEquals("alice", db.getUsername());
		assertFalse(token.equals(db.getToken()));

		// The token is cleared at once, without waiting for the request.
		db.logout();
		assertNull(db.getToken());

		done(db.logout());
		// After logout has completed, the stored credentials are gone, so autologin fails.
		assertTrue(done(db.autologin()).hasResponseError());
		assertFalse(db.isLogined());
	}

	@Test(timeout = 30000)
	public void registersUpdatesSearchesAndListsOwnModels() throws Exception {
		auth(db.login("bob", "hunter2"));
		PostMyModelApi.Response liver = register("liver.phml", AccessControl.PUBLIC, "Ann Smith");
		// The private model has no creator; it must stay hidden from the other account's search.
		PostMyModelApi.Response kidney = register("kidney.phml", AccessControl.PRIVATE, null);
		assertEquals("1", liver.getVersion());
		// Posting with the model's id and current version "1" stores revision 2 under the same id.
		PostMyModelApi.Dto update = new PostMyModelApi.Dto(model("liver.phml"), liver.getId(), "1", AccessControl.PUBLIC);
		update.addCreatorInformation(creator("Ann Smith"));
		PostMyModelApi.Response updated = (PostMyModelApi.Response) done(db.postMyModel(update));
		assertEquals(liver.getId(), updated.getId());
		assertEquals("2", updated.getVersion());

		assertTrue(names(((GetMyModelListApi.Response) done(db.requestMyModelList())).getModelList())
				.containsAll(java.util.Arrays.asList("liver:2:true", "kidney:1:true")));

		// The searches below run as the other account, which does not own these models.
		auth(db.login("alice", "secret"));
		// A name search ignores case, so "LIVER" finds liver.
		assertEquals(java.util.Arrays.asList("liver:2:false"), search("LIVER", "mname"));
		// A creator search needs the mcreator box; with mname alone, "smith" finds nothing.
		assertEquals(java.util.Arrays.asList("liver:2:false"), search("smith", "mname,mcreator"));
		assertEquals(new ArrayList<String>(), search("smith", "mname"));
		assertEquals(new ArrayList<String>(), search("kidney", "mname"));
		assertEquals(new ArrayList<String>(), search("liver", "mid"));
		// With several boxes ticked, a match on any one is enough: the name matches although the
		// id does not.
		assertEquals(java.util.Arrays.asList("liver:2:false"), search("liver", "mid,mname"));
		// The other account's own list does not include the model it did not register.
		assertFalse(names(((GetMyModelListApi.Response) done(db.requestMyModelList())).getModelList()).contains("liver:2:false"));
		assertFalse(kidney.getId().equals(liver.getId()));
	}

	@Test(timeout = 30000)
	public void downloadsTheModelFileOrSaysWhyNot() throws Exception {
		auth(db.login("alice", "secret"));
		PostMyModelApi.Response spleen = register("spleen.phml", AccessControl.PUBLIC, null);
		File saveTo = new File(root, "saved.phml");
		// The star before the id marks a model of the logged-in account, as in the form's table.
		Response res = done(db.requestModelFile(saveTo, "*" + spleen.getId(), "1"));
		assertEquals(saveTo, ((GetModelFileApi.Response) res).getModelFile());
		assertEquals("<is:insilico-model name='spleen.phml'/>", new String(Files.readAllBytes(saveTo.toPath())));

		// The updated revision's own file, though its name is the same.
		File spleenFile = new File(root, "spleen.phml");
		// Revision 2 has a CRLF line end and 60 dashes, so the test shows the bytes come back
		// unchanged.
		String rev2 = "<is:insilico-model rev='2'/>\r\n" + new String(new char[60]).replace('\0', '-'); // a dash line
		Files.write(spleenFile.toPath(), rev2.getBytes());
		done(db.postMyModel(new PostMyModelApi.Dto(spleenFile, spleen.getId(), "1", AccessControl.PUBLIC)));
		// Version 2 is asked for by the bare id, and the saved bytes must be exactly rev2.
		done(db.requestModelFile(saveTo, spleen.getId(), "2"));
		assertEquals(rev2, new String(Files.readAllBytes(saveTo.toPath())));

		res = done(db.requestModelFile(new File(root, "none.phml"), "999", "1"));
		// An unknown id does not give a file response; its message names the id.
		assertFalse(res instanceof GetModelFileApi.Response);
		assertEquals("Could not access to ID: 999", res.getMessage());
	}
}
