package co.mz.etickets;

/** Application resources index. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int primary = 2131035034;

        public static int successColor = 2131035049;

        public static int whiteColor = 2131035058;

    }

    public static final class drawable {
        private drawable() {}

        public static int bg_chip = 2131165306;

        public static int bg_circle_green = 2131165307;

        public static int bg_circle_white = 2131165308;

        public static int bg_dot_green = 2131165309;

        public static int bg_event = 2131165310;

        public static int bg_gradient_red = 2131165311;

        public static int bg_header_gradient = 2131165312;

        public static int bg_image_rounded = 2131165313;

        public static int bg_status = 2131165314;

        public static int bg_status_green = 2131165315;

        public static int borda_qr = 2131165316;

        public static int btn_login = 2131165321;

        public static int btn_outline = 2131165322;

        public static int ic_admitted = 2131165332;

        public static int ic_arrow_left = 2131165334;

        public static int ic_attendance = 2131165335;

        public static int ic_battery = 2131165336;

        public static int ic_calendar = 2131165337;

        public static int ic_camera = 2131165344;

        public static int ic_card = 2131165345;

        public static int ic_cashout = 2131165346;

        public static int ic_check = 2131165347;

        public static int ic_connection_16 = 2131165350;

        public static int ic_email = 2131165351;

        public static int ic_error = 2131165352;

        public static int ic_face = 2131165355;

        public static int ic_flash = 2131165356;

        public static int ic_home = 2131165357;

        public static int ic_launcher_background = 2131165359;

        public static int ic_launcher_foreground = 2131165360;

        public static int ic_logout = 2131165361;

        public static int ic_logout_16 = 2131165362;

        public static int ic_magnify = 2131165366;

        public static int ic_menu = 2131165367;

        public static int ic_money_out = 2131165368;

        public static int ic_nfc = 2131165374;

        public static int ic_printer = 2131165375;

        public static int ic_product = 2131165376;

        public static int ic_progress = 2131165377;

        public static int ic_retirar = 2131165378;

        public static int ic_sales = 2131165379;

        public static int ic_sales_report = 2131165380;

        public static int ic_scan_ticket = 2131165381;

        public static int ic_scanned = 2131165382;

        public static int ic_sell = 2131165384;

        public static int ic_sell_ticket = 2131165385;

        public static int ic_settings = 2131165386;

        public static int ic_signal = 2131165387;

        public static int ic_statistics = 2131165388;

        public static int ic_statistics_down = 2131165389;

        public static int ic_ticket = 2131165390;

        public static int ic_ticket_sell = 2131165391;

        public static int ic_topup = 2131165392;

        public static int ic_total_cashout = 2131165393;

        public static int ic_total_money = 2131165394;

        public static int ic_total_scan = 2131165395;

        public static int ic_user = 2131165396;

        public static int ic_user_hello = 2131165397;

        public static int ic_warning = 2131165398;

        public static int ic_wifi = 2131165399;

        public static int input_bg = 2131165400;

        public static int logo = 2131165401;

    }

    public static final class id {
        private id() {}

        public static int appName = 2131230802;

        public static int barcodeScanner = 2131230814;

        public static int bgImage = 2131230821;

        public static int btnCamera = 2131230828;

        public static int btnCarregamentos = 2131230829;

        public static int btnContinuar = 2131230830;

        public static int btnDigitalizar = 2131230831;

        public static int btnFlash = 2131230832;

        public static int btnLogin = 2131230833;

        public static int btnMais = 2131230834;

        public static int btnMenos = 2131230835;

        public static int btnMeusAdmitidos = 2131230836;

        public static int btnOffline = 2131230837;

        public static int btnPagar = 2131230838;

        public static int btnParticipantes = 2131230839;

        public static int btnPrintReciboVenda = 2131230840;

        public static int btnPrintTickets = 2131230841;

        public static int btnProgresso = 2131230842;

        public static int btnProsseguir = 2131230843;

        public static int btnRecarregar = 2131230844;

        public static int btnRetiradas = 2131230845;

        public static int btnRetirar = 2131230846;

        public static int btnSair = 2131230847;

        public static int btnSettings = 2131230848;

        public static int btnTerminar = 2131230849;

        public static int btnTotalBilheteVendido = 2131230850;

        public static int btnTotalCarregado = 2131230851;

        public static int btnTotalRetirado = 2131230852;

        public static int btnTotalVendido = 2131230853;

        public static int btnVendas = 2131230854;

        public static int btnVendasBilhete = 2131230855;

        public static int btnVender = 2131230856;

        public static int btnVenderBilhete = 2131230857;

        public static int btnVerificarNFC = 2131230858;

        public static int btnVoltar = 2131230859;

        public static int card = 2131230864;

        public static int centerContent = 2131230867;

        public static int content = 2131230889;

        public static int edtEmail = 2131230937;

        public static int edtHolderEmail = 2131230938;

        public static int edtHolderName = 2131230939;

        public static int edtPassword = 2131230940;

        public static int edtPesquisar = 2131230941;

        public static int footerButtons = 2131230966;

        public static int forgot = 2131230968;

        public static int header = 2131230981;

        public static int icCheck = 2131230991;

        public static int imgAvatar = 2131230998;

        public static int layoutEmailCliente = 2131231011;

        public static int layoutNfc = 2131231012;

        public static int layoutNomeCliente = 2131231013;

        public static int logo = 2131231022;

        public static int main = 2131231024;

        public static int recyclerBilhetes = 2131231147;

        public static int recyclerCesta = 2131231148;

        public static int recyclerItens = 2131231149;

        public static int recyclerProdutos = 2131231150;

        public static int recyclerVendas = 2131231151;

        public static int recyclerView = 2131231152;

        public static int rootLayout = 2131231160;

        public static int scrollArea = 2131231169;

        public static int searchLayout = 2131231174;

        public static int signup = 2131231194;

        public static int teclado = 2131231244;

        public static int title = 2131231262;

        public static int txtAdmitidos = 2131231281;

        public static int txtBilhetesPorValidar = 2131231282;

        public static int txtCliente = 2131231283;

        public static int txtCodigo = 2131231284;

        public static int txtComprador = 2131231285;

        public static int txtData = 2131231286;

        public static int txtDataAtual = 2131231287;

        public static int txtDate = 2131231288;

        public static int txtEmail = 2131231289;

        public static int txtEventName = 2131231290;

        public static int txtItem = 2131231291;

        public static int txtLoja = 2131231292;

        public static int txtMetodo = 2131231293;

        public static int txtMeusAdmitidos = 2131231294;

        public static int txtModoLeitura = 2131231295;

        public static int txtName = 2131231296;

        public static int txtNfc = 2131231297;

        public static int txtNfcInfo = 2131231298;

        public static int txtNome = 2131231299;

        public static int txtPreco = 2131231300;

        public static int txtProgressoEvento = 2131231301;

        public static int txtQr = 2131231302;

        public static int txtQtd = 2131231303;

        public static int txtQuantidadeCancelado = 2131231304;

        public static int txtQuantidadeCarregamento = 2131231305;

        public static int txtQuantidadeRetirado = 2131231306;

        public static int txtQuantidadeVendido = 2131231307;

        public static int txtRecibo = 2131231308;

        public static int txtReferencia = 2131231309;

        public static int txtSaldo = 2131231310;

        public static int txtSaldoAtual = 2131231311;

        public static int txtScanTime = 2131231312;

        public static int txtScannedBy = 2131231313;

        public static int txtScanner = 2131231314;

        public static int txtTotal = 2131231315;

        public static int txtTotalCarregado = 2131231316;

        public static int txtTotalEmitido = 2131231317;

        public static int txtTotalRetirado = 2131231318;

        public static int txtTotalVendido = 2131231319;

        public static int txtTotalVendidoLoja = 2131231320;

        public static int txtUserName = 2131231321;

        public static int txtValor = 2131231322;

        public static int txtValorRecarregado = 2131231323;

        public static int txtValorRestante = 2131231324;

        public static int txtValorRetirado = 2131231325;

    }

    public static final class layout {
        private layout() {}

        public static int activity_access_control_home = 2131427356;

        public static int activity_bilhete_invalido = 2131427357;

        public static int activity_bilhete_usado = 2131427358;

        public static int activity_bilhete_validado = 2131427359;

        public static int activity_bilhete_valido = 2131427360;

        public static int activity_box_office_home = 2131427361;

        public static int activity_carregamentos = 2131427362;

        public static int activity_cashout_home = 2131427363;

        public static int activity_cesta = 2131427364;

        public static int activity_cesta_bilhete = 2131427365;

        public static int activity_digitalizar = 2131427366;

        public static int activity_login = 2131427367;

        public static int activity_meus_admitidos = 2131427368;

        public static int activity_nfc_invalido = 2131427369;

        public static int activity_nfc_usado = 2131427370;

        public static int activity_participantes = 2131427371;

        public static int activity_progresso = 2131427372;

        public static int activity_recarga_sucesso = 2131427373;

        public static int activity_recarregar = 2131427374;

        public static int activity_retiradas = 2131427375;

        public static int activity_retirar = 2131427376;

        public static int activity_retirar_sucesso = 2131427377;

        public static int activity_shop_home = 2131427378;

        public static int activity_splash = 2131427379;

        public static int activity_top_up_home = 2131427380;

        public static int activity_total_bilhete_vendido = 2131427381;

        public static int activity_total_carregado = 2131427382;

        public static int activity_total_retirado = 2131427383;

        public static int activity_total_vendido = 2131427384;

        public static int activity_venda_detalhe = 2131427385;

        public static int activity_venda_sucesso = 2131427386;

        public static int activity_vendas = 2131427387;

        public static int activity_vendas_bilhete = 2131427388;

        public static int activity_vender = 2131427389;

        public static int activity_vender_bilhete = 2131427390;

        public static int activity_verificar_nfc = 2131427391;

        public static int listar_bilhetes = 2131427410;

        public static int listar_carregamentos = 2131427411;

        public static int listar_participantes = 2131427412;

        public static int listar_produtos = 2131427413;

        public static int listar_retiradas = 2131427414;

        public static int listar_vendas = 2131427415;

        public static int listar_vendas_detalhe = 2131427416;

    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;

    }

    public static final class raw {
        private raw() {}

        public static int error_sound = 2131689472;

        public static int success_pair_sound = 2131689473;

        public static int success_sound = 2131689474;

    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;

    }

    public static final class style {
        private style() {}

        public static int Theme_Etickets = 2131821163;

        public static int TopRoundedCard = 2131821361;

        public static int TopRoundedCard2 = 2131821362;

        public static int btnKey = 2131821776;

        public static int btnKeyDelete = 2131821777;

    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;

    }
}
