package fr.fenmero.safesantewifi;

public final class R {

    private R() {}

    public static final class color {
        public static int colorAccent            = 0x7f05002f;
        public static int colorOk                = 0x7f050030;
        public static int colorPrimary           = 0x7f050031;
        public static int colorPrimaryDark       = 0x7f050032;
        public static int colorWarn              = 0x7f050033;
        public static int textSecondary          = 0x7f050308;
        public static int warningRed             = 0x7f05030b;

        private color() {}
    }

    public static final class drawable {
        public static int bg_badge               = 0x7f070079;
        public static int ic_launcher            = 0x7f070091;

        private drawable() {}
    }

    public static final class id {
        public static int toolbar                = 0x7f0801dd;
        public static int recyclerView           = 0x7f080173;
        public static int progressBar            = 0x7f08016d;
        public static int tvSummary              = 0x7f0801f6;
        public static int btnTestSpeed           = 0x7f080068;
        public static int tvSpeedResult          = 0x7f0801f4;
        public static int etHost                 = 0x7f0800bb;
        public static int tilHost                = 0x7f0801d7;
        public static int btnTestConnected       = 0x7f080065;
        public static int btnTestPorts           = 0x7f080067;
        public static int btnTestDoc2u           = 0x7f080066;
        public static int tvConnectedStatus      = 0x7f0801ed;
        public static int tvDoc2uResult          = 0x7f0801f0;
        public static int tvPortsResult          = 0x7f0801f3;
        public static int tvPermissionWarning    = 0x7f0801f2;
        public static int btnSendReport          = 0x7f080063;
        public static int btnShowConnectedDetail = 0x7f080064;
        public static int scrollView             = 0x7f080184;
        public static int llCriteria             = 0x7f0800fa;
        public static int tvCriterionLabel       = 0x7f0801ef;
        public static int tvCriterionDetail      = 0x7f0801ee;
        public static int tvIcon                 = 0x7f0801f1;
        public static int tvSsid                 = 0x7f0801f5;
        public static int tvBssidCount           = 0x7f0801ec;
        public static int tvVerdict              = 0x7f0801f7;
        public static int action_scan            = 0x7f080043;

        private id() {}
    }

    public static final class layout {
        public static int activity_main          = 0x7f0b001c;
        public static int item_network           = 0x7f0b0031;
        public static int item_criterion         = 0x7f0b0030;
        public static int dialog_network_detail  = 0x7f0b002d;

        private layout() {}
    }

    public static final class menu {
        public static int menu_main              = 0x7f0d0000;

        private menu() {}
    }

    public static final class plurals {
        public static int borne_count            = 0x7f0e0000;

        private plurals() {}
    }

    public static final class string {
        public static int app_name               = 0x7f0f001c;
        public static int scan                   = 0x7f0f00bc;
        public static int section_nearby         = 0x7f0f00c3;
        public static int section_connected      = 0x7f0f00c2;
        public static int permission_denied_scan = 0x7f0f00bb;
        public static int scan_throttled         = 0x7f0f00bd;
        public static int test_speed             = 0x7f0f00cf;
        public static int testing_download       = 0x7f0f00d4;
        public static int testing_upload         = 0x7f0f00d7;
        public static int testing_latency        = 0x7f0f00d5;
        public static int host_hint              = 0x7f0f004a;
        public static int test_connected_network = 0x7f0f00cc;
        public static int test_ports             = 0x7f0f00ce;
        public static int test_doc2u             = 0x7f0f00cd;
        public static int connected_to_format    = 0x7f0f0030;
        public static int not_connected_wifi     = 0x7f0f00b5;
        public static int not_connected_for_doc2u = 0x7f0f00b2;
        public static int not_connected_for_ports = 0x7f0f00b3;
        public static int show_full_detail       = 0x7f0f00c8;
        public static int close                  = 0x7f0f002f;
        public static int location_services_disabled = 0x7f0f004d;
        public static int send_report            = 0x7f0f00c4;
        public static int not_connected_for_speed = 0x7f0f00b4;
        public static int enter_host_first       = 0x7f0f0043;
        public static int testing_ports          = 0x7f0f00d6;
        public static int testing_doc2u_dns      = 0x7f0f00d0;
        public static int testing_doc2u_https    = 0x7f0f00d1;
        public static int testing_doc2u_websocket = 0x7f0f00d3;
        public static int testing_doc2u_polling  = 0x7f0f00d2;
        public static int send_report_success    = 0x7f0f00c7;
        public static int send_report_error      = 0x7f0f00c5;
        public static int send_report_nothing    = 0x7f0f00c6;
        public static int criterion_band_steering   = 0x7f0f0031;
        public static int criterion_client_isolation = 0x7f0f0032;
        public static int criterion_dhcp            = 0x7f0f0033;
        public static int criterion_doc2u_dns       = 0x7f0f0034;
        public static int criterion_doc2u_https     = 0x7f0f0035;
        public static int criterion_doc2u_polling   = 0x7f0f0036;
        public static int criterion_doc2u_websocket = 0x7f0f0037;
        public static int criterion_dot11k          = 0x7f0f0038;
        public static int criterion_dot11r          = 0x7f0f0039;
        public static int criterion_dot11v          = 0x7f0f003a;
        public static int criterion_frequency       = 0x7f0f003b;
        public static int criterion_internet_download = 0x7f0f003c;
        public static int criterion_internet_latency  = 0x7f0f003d;
        public static int criterion_internet_upload   = 0x7f0f003e;
        public static int criterion_link_speed      = 0x7f0f003f;
        public static int criterion_ports           = 0x7f0f0040;
        public static int criterion_proxy           = 0x7f0f0041;
        public static int criterion_security        = 0x7f0f0042;
        public static int verdict_a_verifier        = 0x7f0f00d8;
        public static int verdict_compatible        = 0x7f0f00d9;
        public static int verdict_incompatible      = 0x7f0f00da;

        private string() {}
    }

    public static final class style {
        public static int Theme_FenmeRoWifi    = 0x7f100274;

        private style() {}
    }
}
