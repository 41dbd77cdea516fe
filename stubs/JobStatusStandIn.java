// Stand-in for the remote grid's job-status service (the SauceLabs REST call that marks a job
// passed: PUT /rest/v1/<user>/jobs/<id>), for runs against stubs/grid.sh on this machine. It
// answers each PUT with 200 and the JSON it received, and keeps what it received on standard
// output, one line "PUT <path> <body>" per call.
// Start: java stubs/JobStatusStandIn.java [port]   (default 4445), then
//        goBqa_remoteJobsUrl=http://127.0.0.1:4445/rest/v1/
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class JobStatusStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4445;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/v1/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(body, StandardCharsets.UTF_8));
            System.out.flush();
            boolean put = exchange.getRequestMethod().equals("PUT");
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(put ? 200 : 405, put && body.length > 0 ? body.length : -1);
            if (put) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("JobStatusStandIn en 127.0.0.1:" + port);
        System.out.flush();
    }
}
