package com.valvolia;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.*;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Each test starts FileGrabber in a JVM of its own against a real FTP server on port 21, and stops it after its polls.
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FileGrabberTest {

	@TempDir
	static Path home;
	@TempDir
	Path local;

	@BeforeAll
	static void startServer() throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("grab");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		// The server refuses to send any file named refused.txt.
		factory.setFtplets(Map.of("refuse", new DefaultFtplet() {
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws FtpException, IOException {
				if (!request.getArgument().equals("refused.txt")) {
					return FtpletResult.DEFAULT;
				}
				session.write(new DefaultFtpReply(550, "refused"));
				return FtpletResult.SKIP;
			}
		}));
		factory.createServer().start();
	}

	static void put(String path, String content) throws Exception {
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(ISO_8859_1));
	}

	String read(String name) throws Exception {
		return new String(Files.readAllBytes(local.resolve(name)), ISO_8859_1);
	}

	// Runs FileGrabber with "localhost grab" and these arguments (LOCAL is the local dir) until it has
	// printed "Sleeping for" polls times, or has stopped.
	String run(int polls, Callable<?> betweenPolls, String args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.valvolia.FileGrabber", "localhost", "grab"));
		command.addAll(List.of(args.replace("LOCAL", local + "/").split(" ")));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		StringBuilder out = new StringBuilder();
		try (BufferedReader reader = process.inputReader()) {
			for (String line; polls > 0 && (line = reader.readLine()) != null;) {
				out.append(line).append('\n');
				if (line.startsWith("Sleeping for") && --polls > 0 && betweenPolls != null) {
					betweenPolls.call();
				}
			}
		} finally {
			process.destroyForcibly();
		}
		return out.toString();
	}

	String grab(String args) throws Exception {
		return run(1, null, "secret LOCAL " + args);
	}

	@Test
	void startEchoesTheSettingsAndPolls() throws Exception {
		String out = grab("/job1 true binary false false false 100 .tmp,.bak");
		assertTrue(out.contains("password: ********\n"), out);
		assertTrue(out.contains("blacklisted items (2): [.tmp, .bak]\n"), out);
		assertTrue(out.contains("Connected to localhost\n"), out);
	}

	@Test
	void tooFewArgsOrABadSleepTimeStopBeforeAnyPoll() throws Exception {
		String out = run(1, null, "secret");
		assertTrue(out.contains("Not enough args passed to main."), out);
		assertTrue(out.contains("Exception in thread \"main\""), out);
		out = grab("/ true binary false false false soon");
		assertTrue(out.contains("NumberFormatException"), out);
		assertFalse(out.contains("Connected"), out);
	}

	@Test
	void filesAreDownloadedAndDeletedInBothModes() throws Exception {
		put("job2/bin.dat", "a\r\nb\u0000\u00ff");
		put("job2/c.txt", "c");
		grab("/job2 true binary false false false 100");
		assertEquals("a\r\nb\u0000\u00ff", read("bin.dat"));
		assertEquals("c", read("c.txt"));
		put("job2/crlf.txt", "a\r\nb\r\n");
		grab("/job2 false ascii false false false 100");
		assertEquals("a" + System.lineSeparator() + "b" + System.lineSeparator(), read("crlf.txt"));
		assertEquals(0, Files.list(home.resolve("job2")).count());
	}

	@Test
	void blacklistedFilesStayOnTheServer() throws Exception {
		put("job3/a.tmp", "a");
		put("job3/b.txt", "b");
		grab("/job3 true binary false false false 100 .bak,.tmp");
		assertTrue(Files.exists(home.resolve("job3/a.tmp")));
		assertEquals("b", read("b.txt"));
	}

	@Test
	void subfoldersAreWalkedOnlyWithRecurseAndRemovedOnceEmpty() throws Exception {
		put("job4/x.txt", "x");
		put("job4/a/y.txt", "y");
		put("job4/a/b/z.txt", "z");
		grab("/job4 true binary false true false 100");
		assertTrue(Files.exists(home.resolve("job4/a/b/z.txt")));
		String out = grab("/job4 true binary true true false 100");
		assertTrue(out.indexOf("Downloading: y.txt") < out.indexOf("Downloading: z.txt"), out);
		assertEquals(List.of("a_b_z.txt", "a_y.txt", "x.txt"), Files.list(local).map(f -> f.getFileName().toString()).sorted().toList());
		assertEquals(0, Files.list(home.resolve("job4")).count());
		put("job4/c/w.txt", "w");
		grab("job4 true binary true true false 100");
		assertEquals("w", read("c_w.txt"));
	}

	@Test
	void theTimePrefixIsThePollsMillis() throws Exception {
		put("job5/f.txt", "f");
		long before = System.currentTimeMillis();
		grab("/job5 true binary false false true 100");
		String name = Files.list(local).findFirst().get().getFileName().toString();
		long millis = Long.parseLong(name.replace("_f.txt", ""));
		assertTrue(before <= millis && millis <= System.currentTimeMillis(), name);
	}

	@Test
	void aFileThatALinkWouldLeadOutsideStaysOnTheServer(@TempDir Path outside) throws Exception {
		Files.createSymbolicLink(local.resolve("evil.txt"), outside.resolve("evil.txt"));
		put("job6/evil.txt", "evil");
		put("job6/ok.txt", "ok");
		grab("/job6 true binary false false false 100");
		assertFalse(Files.exists(outside.resolve("evil.txt")));
		assertEquals("ok", read("ok.txt"));
	}

	@Test
	void eachPollConnectsAfreshAndFetchesLaterFiles() throws Exception {
		run(2, () -> { put("job7/late.txt", "late"); return null; }, "secret LOCAL /job7 true binary false false false 200");
		assertEquals("late", read("late.txt"));
		assertFalse(Files.exists(home.resolve("job7/late.txt")));
	}

	@Test
	void aFailedLoginOrDownloadIsPrintedAndPollingGoesOn() throws Exception {
		String out = run(2, null, "wrong LOCAL / true binary false false false 100");
		assertTrue(out.contains("Unable to connect to localhost\nFinished\nSleeping for 100 millis.\nUnable to connect"), out);
		put("fail/refused.txt", "r");
		out = run(2, null, "secret LOCAL /fail true binary false false false 100");
		assertTrue(out.contains("Unable to download refused.txt"), out);
		assertTrue(Files.exists(home.resolve("fail/refused.txt")));
		put("stay.txt", "s");
		out = grab("/missing true binary false false false 100");
		assertTrue(out.contains("Unable to change to directory: /missing"), out);
		assertTrue(Files.exists(home.resolve("stay.txt")));
	}
}
