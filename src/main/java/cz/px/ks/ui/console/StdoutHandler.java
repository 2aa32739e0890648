/*
 * A front end with the same output as the console handler, but it writes to System.out, so it also
 * works when output is redirected and no console exists.
 */
package cz.px.ks.ui.console;

import cz.px.ks.ui.ConfigInfo;
import cz.px.ks.ui.FrontEnd;
import cz.px.ks.ui.Message;

import java.io.PrintStream;

public class StdoutHandler implements FrontEnd {

    PrintStream out;

    public StdoutHandler() {
        this.out = System.out;
    }

    @Override
    public void status() {
        // no-op
    }

    @Override
    public void show() {

    }

    @Override
    public void message(Message message) {
        // println ends each message line with the platform line separator.
        out.println(message.shortFormat());
    }

    @Override
    public void info(ConfigInfo info) {
        out.printf("Spuštěn KS, verze 7.0%n");
        out.printf("Pracovní adresář: %s%n", info.workingDirectory);
        out.printf("PSE Server:  %s%n", info.pseEndpoint);
        out.printf("CDCP Server: %s%n", info.cdcpEndpoint);
        out.printf("Lokální DB Server: %s%n", info.dbServerUrl);
    }

}
