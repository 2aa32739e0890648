/*
 * Connects the client to two remote back ends, CDCP and PSE, and fans every session operation out
 * to both. The constructor reads the server mode and each side's server choice from Config, builds
 * an As400Endpoint for CDCP and a PgEndpoint for PSE with an authenticator picked per side, or a
 * DummyEndpoint when a side is disabled. Login, logout, request processing and queue size then
 * walk the endpoints list, PSE first. Connection tests run on a separate thread pool and report
 * through a Future and an optional callback.
 */
package cz.px.ks.remote;

import cz.px.api.nativesso.Target;
import cz.px.ks.LoggingThreadFactory;
import cz.px.ks.config.AuthHandler;
import cz.px.ks.config.Config;
import cz.px.ks.config.Credentials;
import cz.px.ks.config.MissingConfig;
import cz.px.ks.control.Control;
import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.PxRequest;
import cz.px.ks.remote.as400.As400Endpoint;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.remote.auth.CertificateAuthenticator;
import cz.px.ks.remote.auth.SingleSignOnAuthenticator;
import cz.px.ks.remote.auth.UsernamePasswordAuthenticator;
import cz.px.ks.remote.postgres.PgEndpoint;
import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.Message;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Remote {
	private static final Logger LOG = LogManager.getLogger(Remote.class);

	/**
	 * Each of these is set exactly once in the constructor, to a real endpoint or a DummyEndpoint,
	 * so later code does not need to check whether a side is disabled.
	 */
	private final ApiEndpoint pse;
	private final ApiEndpoint cdcp;

	/**
	 * Immutable list fixed as PSE then CDCP; this is the order in which login, logout and request
	 * processing reach the endpoints.
	 */
	private final List<ApiEndpoint> endpoints;

	private final Config config;
	private final Credentials credentials;
	
	/**
	 * Holds the host:port string handed to the endpoint's init and shown by createConfigInfo, or
	 * "-disabled-" when that side is switched off.
	 */
	private String serverCdcp;
	private String serverPse;

	public Remote(Config config, Credentials credentials) throws Exception {
		this.config = config;
		this.credentials = credentials;

		// The mode sets the CDCP port: "production" gives 52443, "test-alt" gives 60443, and any
		// other mode gives 50443. The PSE hosts depend on production mode only.
		boolean productionMode = config.serverMode().equalsIgnoreCase("production");
		String testPort = config.serverMode().equalsIgnoreCase("test-alt") ? "60443" : "50443";

		boolean createCdcp = false;
		// The value is lowercased first, so "Primary" and "primary" match; any value outside the
		// listed cases throws, and the Remote is not built.
		switch (config.serverCdcp().toLowerCase()) {
		case "primary":
			createCdcp = true;
			serverCdcp = "pxws.market.example:" + (productionMode ? "52443" : testPort);
			break;
		case "backup":
			createCdcp = true;
			serverCdcp = "pxwsb.market.example:" + (productionMode ? "52443" : testPort);
			break;
		case "disabled":
			createCdcp = false;
			serverCdcp = "-disabled-";
			break;
		default:
			throw new Exception("Chyba konfigurace pro 'cdcp': " + config.serverCdcp());
		}
		if (createCdcp) {
			LOG.debug("Creating CDCP end point");
			// Order matters: the authenticator is built around the endpoint, and init then passes
			// the endpoint's dispatches to that authenticator, so the sequence must be create,
			// authenticator, init.
			cdcp = new As400Endpoint();
			Authenticator cdcpAuthenticator = createAuthenticator("cdcp.auth", cdcp, credentials.cdcp(), Target.CDCP);
			cdcp.init(cdcpAuthenticator, serverCdcp, config);
		} else {
			LOG.info("CDCP endpoint is disabled.");
			cdcp = new DummyEndpoint(EndpointPart.CDCP);
		}

		boolean createPse = false;
		switch (config.serverPse().toLowerCase()) {
		case "primary":
			createPse = true;
			serverPse = productionMode ? "alfa-prg-sc.market.example:10001" : "alfa-tst-sc.market.example:10001";
			break;
		case "backup":
			createPse = true;
			serverPse = productionMode ? "beta-prg-sc.market.example:10001" : "beta-tst-sc.market.example:10001";
			break;
		case "internet":
			createPse = true;
			// The "internet" choice uses one fixed host whatever the server mode is.
			serverPse = "api.market.example:8443";
			break;
		case "disabled":
			createPse = false;
			serverPse = "-disabled-";
			break;
		default:
			throw new Exception("Chyba konfigurace pro 'pse': " + config.serverPse());
		}
		if (createPse) {
			LOG.debug("Creating PSE end point");
			pse = new PgEndpoint("http://www.market.example/market-ws", "PSE", EndpointPart.PSE);
			Authenticator pseAuthenticator = createAuthenticator("pse.auth", pse, credentials.pse(), Target.PSE);
			pse.init(pseAuthenticator, serverPse, config);
		} else {
			LOG.info("PSE endpoint is disabled.");
			pse = new DummyEndpoint(EndpointPart.PSE);
		}

		// A disabled side stays in the list as a DummyEndpoint, so every loop below still reaches
		// it.
		endpoints = List.of(pse, cdcp);
	}

	/**
	 * The conf/ks.ini key chooses the login: password (the default), sso or certificate.
	 */
	private Authenticator createAuthenticator(String key, ApiEndpoint endpoint, AuthHandler auth, Target target) throws Exception {
		// When the key is missing the default "password" applies; an unknown value throws, and the
		// message reads the key again with an empty default to show what was configured.
		switch (config.get(key, "password").toLowerCase()) {
		case "password":
			return new UsernamePasswordAuthenticator(endpoint, auth);
		case "sso":
			return new SingleSignOnAuthenticator(endpoint, target);
		case "certificate":
			return new CertificateAuthenticator(endpoint);
		default:
			throw new Exception("Chyba konfigurace pro '" + key + "': " + config.get(key, ""));
		}
	}

	public ApiDefinition retrieveDefinition() throws Exception {
		// The CDCP definition is passed first and PSE second; for As400Endpoint each call fetches
		// the definition from the server again.
		return new ApiDefinition(cdcp.getApiDefinition(), pse.getApiDefinition());
	}

	
	/**
	 * Stops at the first endpoint whose login returns false, so if PSE fails, CDCP is not tried;
	 * all endpoints are then logged out, including those never logged in, and LoginFailed names
	 * the failing side.
	 */
	public void login() throws LoginFailed {
		EndpointPart errorType = null;
		for (ApiEndpoint endpoint : endpoints) {
			if (!endpoint.login()) {
				errorType = endpoint.endpointPart;
				break;
			}
		}
		if (errorType != null) {
			logout();
			throw new LoginFailed(errorType);
		}
	}

	public void logout() {
		endpoints.forEach(ApiEndpoint::logout);
	}
	
	public void startRequestProcessing(Control control) {
		// Each endpoint starts its own processing thread, and all of them share the same Control.
		endpoints.forEach(e -> e.startProcessingThread(control));
	}
	
	public List<PxRequest> stopRequestProcessing() {
		// A single list collects the unprocessed requests of both endpoints, PSE's first, matching
		// the endpoints order.
		List<PxRequest> unprocessedRequests = new ArrayList<>();
		endpoints.forEach(e -> e.stopProcessingThread(unprocessedRequests));
		return unprocessedRequests;
	}

	public int requestQueueSize() {
		return endpoints.stream().mapToInt(ApiEndpoint::requestQueueSize).sum();
	}

	public String getServerCdcp() {
		return serverCdcp;
	}

	public String getServerPse() {
		return serverPse;
	}

	/**
	 * Cached pool: threads are created as tests are submitted and reused when idle; this
	 * initializer runs before the constructor body.
	 */
	private ExecutorService testExecutor = Executors.newCachedThreadPool(new LoggingThreadFactory("remote-executor"));

	public Future<String> testConnection(EndpointPart endpointPart, Consumer<String> resultConsumer) {
		// Runs on a pool thread, so the consumer is called on that thread and not on the caller's.
		// Failures from checkLogin become an error message rather than a failed Future.
		return testExecutor.submit(() -> {
			ApiEndpoint endpoint;
			switch (endpointPart) {
			case PSE:
				endpoint = pse;
				break;
			case CDCP:
				endpoint = cdcp;
				break;
			default:
				// Any part other than PSE or CDCP ends the task with this error, which surfaces
				// from Future.get, and the consumer is not called.
				throw new AssertionError("Unhandled case in switch: " + endpointPart.name());
			}
			String result;
			try {
				boolean loginOk = endpoint.checkLogin();
				result = loginOk ? Message.get("comm_test_success") : Message.get("comm_test_bad_login");
			} catch (Exception e) {
				LOG.error("Connection test failed: " + e.getMessage());
				result = Message.getWith("comm_test_error", e.getMessage());
			}
			if (resultConsumer != null) {
				resultConsumer.accept(result);
			}
			return result;
		});
	}
	
	public ConfigInfo createConfigInfo() throws MissingConfig {
		// Each entry pairs a target with the username used for it; Paths.get("") made absolute
		// gives the process working directory.
		return new ConfigInfo(
				config.dbUrl() + "  (" + credentials.local().username() + ")",
				getServerPse() + "  (" + credentials.pse().username() + ")",
				getServerCdcp() + "  (" + credentials.cdcp().username() + ")",
				Paths.get("").toAbsolutePath().toString());
	}

}
