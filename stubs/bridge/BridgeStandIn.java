import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;
import com.talvitia.desktop.bridge.PassThruDevice;
import com.talvitia.desktop.j2534.J2534Channel;
import com.talvitia.desktop.j2534.J2534Device;
import com.talvitia.desktop.j2534.J2534Exception;
import com.talvitia.desktop.j2534.J2534Lib;
import com.talvitia.desktop.j2534.PassThruMsg;
import com.talvitia.desktop.j2534.VersionInfo;
import com.talvitia.desktop.protocol.MessageCodec;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the bridge process on Linux, not the bridge: it answers BridgeClient's line
 * protocol on 127.0.0.1:<port> and relays each command to the adapter that OPEN names, through
 * the program's own J2534Channel, J2534Lib and MessageCodec, so the wire form has one definition.
 * As the real bridge does, it resolves the registry key to the adapter's library itself, here
 * through the registry stand-in (libAdvapi32.so). JNA refuses the stdcall convention of J2534Lib
 * and Advapi32 off Windows, so both are loaded with the C convention, and the J2534Channel is
 * built around that J2534Lib. One connection holds one adapter. Replies are "OK ..." or
 * "ERR <J2534 code> <text>"; non-J2534 failures answer code 7 (ERR_FAILED), and an adapter that
 * is not registered answers -1, as J2534Channel reports a load failure. PING, the only request
 * of BridgeManager's readiness probe and of the self-test, answers
 * "OK TXSD_BRIDGE_3 stand-in pid=<pid> port=<port> ". It ends when stdin closes, so it never
 * outlives the program that started it. Started by stubs/bridge/java.
 */
public final class BridgeStandIn {
    private static final MessageCodec CODEC = MessageCodec.INSTANCE;
    private static final Map<String, Object> C_CALLS = Map.of(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION);

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[args.length - 1]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("BRIDGE-STANDIN listening port=" + port + " pid=" + ProcessHandle.current().pid());
        Thread stdin = new Thread(() -> {
            try {
                while (System.in.read() >= 0) { }
            } catch (Exception ignored) { }
            System.exit(0);
        });
        stdin.setDaemon(true);
        stdin.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, port)).start();
        }
    }

    private static void serve(Socket socket, int port) {
        PassThruDevice device = null;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            for (String line; (line = in.readLine()) != null; ) {
                String[] part = line.trim().split(" ", 2);
                String arg = part.length > 1 ? part[1] : "";
                try {
                    if (part[0].equals("OPEN")) {
                        if (device != null) device.disconnect();
                        device = null; // stays null when the new adapter fails to open
                        device = open(arg);
                        out.println("OK");
                    } else if (part[0].equals("PING")) {
                        out.println("OK TXSD_BRIDGE_3 stand-in pid=" + ProcessHandle.current().pid() + " port=" + port + " ");
                    } else {
                        if (device == null) throw new J2534Exception("no adapter open", 26);
                        out.println(relay(device, part[0], arg));
                    }
                } catch (J2534Exception e) {
                    out.println("ERR " + e.getCode() + " " + e.getMessage());
                } catch (Exception e) {
                    out.println("ERR 7 " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("BRIDGE-STANDIN connection ended: " + e);
        } finally {
            if (device != null) device.disconnect();
        }
    }

    /** Loads the library registered under [key] and opens it, as J2534Channel.Opener.open does. */
    private static PassThruDevice open(String key) throws Exception {
        String library = functionLibrary(key);
        System.out.println("DLL-LOAD dll=" + library + " pid=" + ProcessHandle.current().pid());
        J2534Lib lib;
        try {
            lib = Native.load(library, J2534Lib.class, C_CALLS);
        } catch (UnsatisfiedLinkError e) {
            throw new J2534Exception("library does not load: " + library, -1);
        }
        J2534Device device = new J2534Device(key, "", key, library, "64-bit", "?", List.of());
        var make = J2534Channel.class.getDeclaredConstructor(J2534Lib.class, J2534Device.class);
        make.setAccessible(true);
        PassThruDevice channel = make.newInstance(lib, device);
        channel.open();
        return channel;
    }

    /**
     * FunctionLibrary of [key] in the 64-bit view, else the 32-bit one, as DeviceRegistry reads them.
     * A 32-bit driver (stubs/build.sh's passthru32.dll, a PE header only) can't load here; its
     * entry's StandInLibrary names the library loaded in its place.
     */
    private static String functionLibrary(String key) throws J2534Exception {
        Map<String, Object> options = new HashMap<>(W32APIOptions.DEFAULT_OPTIONS);
        options.putAll(C_CALLS);
        Advapi32 registry = Native.load("Advapi32", Advapi32.class, options);
        for (String root : List.of("SOFTWARE\\PassThruSupport.04.04\\", "SOFTWARE\\WOW6432Node\\PassThruSupport.04.04\\")) {
            WinReg.HKEYByReference handle = new WinReg.HKEYByReference();
            if (registry.RegOpenKeyEx(WinReg.HKEY_LOCAL_MACHINE, root + key, 0, WinNT.KEY_READ, handle) != 0) continue;
            IntByReference type = new IntByReference(), size = new IntByReference();
            Memory text = null;
            for (String name : List.of("StandInLibrary", "FunctionLibrary")) {
                if (registry.RegQueryValueEx(handle.getValue(), name, 0, type, (Pointer) null, size) != 0) continue;
                text = new Memory(size.getValue() + Native.WCHAR_SIZE);
                text.clear();
                if (registry.RegQueryValueEx(handle.getValue(), name, 0, type, text, size) == 0) break;
                text = null;
            }
            registry.RegCloseKey(handle.getValue());
            if (text != null) return text.getWideString(0);
        }
        throw new J2534Exception("no adapter registered as " + key, -1);
    }

    private static String relay(PassThruDevice device, String command, String arg) throws Exception {
        String[] a = arg.split(" ");
        switch (command) {
            case "CONNECT":
                device.setParameter(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                return "OK";
            case "DISCONNECT":
                device.disconnect();
                return "OK";
            case "CLOSE":
                device.close();
                return "OK";
            case "WRITE": {
                int accepted = device.writeMessages(CODEC.deserialize(a[1]), Integer.parseInt(a[0]));
                return "OK " + accepted + " " + device.getStatus();
            }
            case "READ": {
                List<PassThruMsg> msgs = device.readMessages(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                StringBuilder reply = new StringBuilder("OK " + msgs.size());
                for (PassThruMsg m : msgs) reply.append('\n').append(CODEC.serialize(m));
                return reply.toString();
            }
            case "FILTER": {
                String[] m = a[1].split(";", -1);
                return "OK " + device.startFilter(Integer.parseInt(a[0]), msg(m[0]), msg(m[1]), msg(m[2]));
            }
            case "STOPFILTER":
                device.stopFilter(Integer.parseInt(a[0]));
                return "OK";
            case "CLEARPERIODIC":
                device.stopPeriodic();
                return "OK";
            case "CLEARFILTERS":
                device.clearFilters();
                return "OK";
            case "CLEARRX":
                device.clearRx();
                return "OK";
            case "VBATT":
                return "OK " + device.readVoltage();
            case "VERSION": {
                VersionInfo v = device.getInfo();
                if (v == null) throw new J2534Exception("version not available", 1);
                return "OK " + v.getFw() + "|" + v.getDll() + "|" + v.getApi();
            }
            case "FASTINIT":
                return "OK " + CODEC.serialize(device.transmit(CODEC.deserialize(a[0])));
            case "FIVEBAUD": {
                StringBuilder hex = new StringBuilder("OK ");
                for (byte b : device.readData(Integer.parseInt(a[0]))) hex.append(String.format("%02X", b));
                return hex.toString();
            }
            default:
                throw new J2534Exception("unknown command " + command, 1);
        }
    }

    private static PassThruMsg msg(String text) {
        return text.equals("NONE") ? null : CODEC.deserialize(text);
    }
}
