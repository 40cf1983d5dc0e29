package com.talvadex.android;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int clientui=0x7f020000;
        public static final int computer=0x7f020001;
        public static final int computer1=0x7f020002;
        public static final int pcand=0x7f020003;
        public static final int pcand1=0x7f020004;
        public static final int pcfbs=0x7f020005;
        public static final int pcfbs1=0x7f020006;
        public static final int pclin=0x7f020007;
        public static final int pclin1=0x7f020008;
        public static final int pcmac=0x7f020009;
        public static final int pcmac1=0x7f02000a;
        public static final int pcwin=0x7f02000b;
        public static final int pcwin1=0x7f02000c;
    }
    public static final class id {
        public static final int PreviousSignInError=0x7f06000f;
        public static final int btnCancelPF=0x7f060009;
        public static final int btnDeletePF=0x7f060008;
        public static final int btnSavePF=0x7f060007;
        public static final int btnSignIn=0x7f06000e;
        public static final int cbRememberPassword=0x7f06000d;
        public static final int lbPFInputError=0x7f060006;
        public static final int lbStaticPFRestartWarning=0x7f060005;
        public static final int menu_addpf=0x7f060015;
        public static final int menu_exit=0x7f060013;
        public static final int menu_help=0x7f060014;
        public static final int menu_settings=0x7f060010;
        public static final int menu_settings_dynamic_port_forward=0x7f060011;
        public static final int menu_settings_static_port_forward=0x7f060012;
        public static final int txtComputer=0x7f060000;
        public static final int txtDescription=0x7f060001;
        public static final int txtDomain=0x7f06000c;
        public static final int txtLocalPort=0x7f060002;
        public static final int txtPassword=0x7f06000b;
        public static final int txtRemoteIP=0x7f060003;
        public static final int txtRemotePort=0x7f060004;
        public static final int txtUsername=0x7f06000a;
    }
    public static final class layout {
        public static final int computer=0x7f030000;
        public static final int main=0x7f030001;
        public static final int portforward_edit=0x7f030002;
        public static final int signin=0x7f030003;
    }
    public static final class menu {
        public static final int mainframe_menu=0x7f050000;
        public static final int portforward_menu=0x7f050001;
        public static final int signin_menu=0x7f050002;
    }
    public static final class string {
        public static final int activity_dynamicpf=0x7f040004;
        public static final int activity_editpf=0x7f040006;
        public static final int activity_mainframe=0x7f040003;
        public static final int activity_signin=0x7f040002;
        public static final int activity_staticpf=0x7f040005;
        public static final int app_is_running=0x7f040001;
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f040015;
        public static final int copy_ip_address=0x7f04001d;
        public static final int delete=0x7f040014;
        public static final int description=0x7f040016;
        public static final int domain=0x7f040009;
        public static final int dynamicpf_notification=0x7f04001c;
        public static final int esComputerExceededExpireDate=0x7f040027;
        public static final int esComputerExceededMaxComputer=0x7f040025;
        public static final int esComputerExceededMaxConnection=0x7f040026;
        public static final int esGenericSignInFailureFormat=0x7f040028;
        public static final int esProtocolNotMatch=0x7f04001f;
        public static final int esRequiredFieldIsEmpty=0x7f040024;
        public static final int esServiceInitFailure=0x7f04002b;
        public static final int esSignInProgress=0x7f040029;
        public static final int esSoftwareExpired=0x7f04002a;
        public static final int esSoftwareKeyNotMatch=0x7f040021;
        public static final int esSoftwareVersionNotMatch=0x7f040020;
        public static final int esUserSignInFail=0x7f040022;
        public static final int esWrongUserNameOrPassword=0x7f040023;
        public static final int invalid_input=0x7f04001b;
        public static final int localport=0x7f040017;
        public static final int menu_add=0x7f040012;
        public static final int menu_exit=0x7f040010;
        public static final int menu_help=0x7f040011;
        public static final int menu_settings=0x7f04000d;
        public static final int menu_settings_dynamic_port_forward=0x7f04000e;
        public static final int menu_settings_static_port_forward=0x7f04000f;
        public static final int password=0x7f040008;
        public static final int rem_pwd=0x7f04000c;
        public static final int remember_password=0x7f04000a;
        public static final int remoteip=0x7f040018;
        public static final int remoteport=0x7f040019;
        public static final int save=0x7f040013;
        public static final int signin=0x7f04000b;
        public static final int staticpf_restart_warning=0x7f04001a;
        public static final int username=0x7f040007;
        public static final int wake_on_lan=0x7f04001e;
    }
}
