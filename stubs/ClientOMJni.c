/*
 * Stand-in for the native client library ClientOMJni, the service's client engine (sign-in
 * service, computer list, VPN and tunnel engine), which is not available here. It is not that
 * engine: it serves the accounts, categories and computers of the plain data file that the
 * environment variable TALVADEX_STUB_DATA names (stubs/clientom-data.txt), and answers through
 * com.talvadex.jni.ClientOM's own static entry points. Only the natives that the app calls are
 * here. See README.md.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <sys/socket.h>

#define MAX_ROWS 64
#define FIELD 128

/* HRESULT_FROM_WIN32(ERROR_FILE_NOT_FOUND): the data file cannot be read. */
#define E_DATA_FILE -2147024894
/* The code that SignInActivity maps to esWrongUserNameOrPassword. */
#define E_WRONG_USER_OR_PASSWORD -2138963707

typedef struct {
    char email[FIELD], password[FIELD], virtualIP[FIELD], mask[FIELD];
    int validDays, prefixLength;
} Account;

typedef struct {
    char id[FIELD], name[FIELD];
} Category;

typedef struct {
    char id[FIELD], category[FIELD], name[FIELD], alias[FIELD], edition[FIELD], domain[FIELD], ipv4[FIELD];
    int online;
} Computer;

enum { EV_SIGNIN_STATUS, EV_OPERATION_COMPLETE, EV_COMPUTER_STATUS };

typedef struct Event {
    int kind, a, b, c;
    struct Event *next;
} Event;

static Account g_accounts[MAX_ROWS];
static Category g_categories[MAX_ROWS];
static Computer g_computers[MAX_ROWS];
static int g_nAccounts, g_nCategories, g_nComputers;
static int g_loaded, g_vpnMode;
static int g_socket = -1;
static Event *g_head, *g_tail;
static char g_mappingAddress[FIELD];
static int g_mappingPort;

/* Splits line at '|' into at most max fields, keeping empty ones; returns the count. */
static int Split(char *line, char **fields, int max)
{
    int n = 0;
    line[strcspn(line, "\r\n")] = '\0';
    while (n < max) {
        fields[n++] = line;
        line = strchr(line, '|');
        if (line == NULL)
            break;
        *line++ = '\0';
    }
    return n;
}

static void Copy(char *dest, const char *src)
{
    snprintf(dest, FIELD, "%s", src);
}

static int LoadData(void)
{
    const char *path = getenv("TALVADEX_STUB_DATA");
    FILE *file = path != NULL ? fopen(path, "r") : NULL;
    char line[1024], *f[9];
    g_nAccounts = g_nCategories = g_nComputers = 0;
    if (file == NULL)
        return 0;
    while (fgets(line, sizeof line, file) != NULL) {
        int n = Split(line, f, 9);
        if (strcmp(f[0], "account") == 0 && n == 7 && g_nAccounts < MAX_ROWS) {
            Account *a = &g_accounts[g_nAccounts++];
            Copy(a->email, f[1]);
            Copy(a->password, f[2]);
            a->validDays = atoi(f[3]);
            Copy(a->virtualIP, f[4]);
            a->prefixLength = atoi(f[5]);
            Copy(a->mask, f[6]);
        } else if (strcmp(f[0], "category") == 0 && n == 3 && g_nCategories < MAX_ROWS) {
            Copy(g_categories[g_nCategories].id, f[1]);
            Copy(g_categories[g_nCategories++].name, f[2]);
        } else if (strcmp(f[0], "computer") == 0 && n == 9 && g_nComputers < MAX_ROWS) {
            Computer *c = &g_computers[g_nComputers++];
            Copy(c->id, f[1]);
            Copy(c->category, f[2]);
            Copy(c->name, f[3]);
            Copy(c->alias, f[4]);
            Copy(c->edition, f[5]);
            Copy(c->domain, f[6]);
            c->online = atoi(f[7]);
            Copy(c->ipv4, f[8]);
        }
    }
    fclose(file);
    return 1;
}

/* A Java string as C text; null becomes "". */
static void GetString(JNIEnv *env, jstring s, char *buf)
{
    const char *utf;
    buf[0] = '\0';
    if (s == NULL)
        return;
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    Copy(buf, utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
}

static void ClearQueue(void)
{
    while (g_head != NULL) {
        Event *e = g_head;
        g_head = e->next;
        free(e);
    }
    g_tail = NULL;
}

static void CloseSocket(void)
{
    if (g_socket >= 0)
        close(g_socket);
    g_socket = -1;
}

/* Queues an event and tells Java, which posts HandleQueuedMessages to the service's Handler. */
static void Queue(JNIEnv *env, jclass clazz, int kind, int a, int b, int c)
{
    Event *e = calloc(1, sizeof *e);
    e->kind = kind;
    e->a = a;
    e->b = b;
    e->c = c;
    if (g_tail != NULL)
        g_tail->next = e;
    else
        g_head = e;
    g_tail = e;
    (*env)->CallStaticVoidMethod(env, clazz, (*env)->GetStaticMethodID(env, clazz, "OnMessageQueued", "()V"));
}

/* Throws ClientOMException with the error code as its message. */
static void Throw(JNIEnv *env, int hr)
{
    char code[16];
    snprintf(code, sizeof code, "%d", hr);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "com/talvadex/jni/ClientOMException"), code);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_Initialize(JNIEnv *env, jclass clazz,
        jstring dbRootPath, jstring androidId, jboolean vpnMode)
{
    ClearQueue();
    CloseSocket();
    g_vpnMode = vpnMode;
    g_loaded = LoadData();
    if (!g_loaded)
        Throw(env, E_DATA_FILE);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_Uninitialize(JNIEnv *env, jclass clazz)
{
    ClearQueue();
    CloseSocket();
}

/* Delivers the queued events in order, including those queued while delivering. */
JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_HandleQueuedMessages(JNIEnv *env, jclass clazz)
{
    while (g_head != NULL && !(*env)->ExceptionCheck(env)) {
        Event e = *g_head;
        free(g_head);
        g_head = e.next;
        if (g_head == NULL)
            g_tail = NULL;
        switch (e.kind) {
        case EV_SIGNIN_STATUS:
            (*env)->CallStaticVoidMethod(env, clazz,
                (*env)->GetStaticMethodID(env, clazz, "OnSignInStatusChanged", "(ZII)V"),
                (jboolean)e.a, (jint)e.b, (jint)e.c);
            break;
        case EV_OPERATION_COMPLETE:
            (*env)->CallStaticVoidMethod(env, clazz,
                (*env)->GetStaticMethodID(env, clazz, "OnOperationComplete", "(I)V"), (jint)e.a);
            break;
        case EV_COMPUTER_STATUS:
            (*env)->CallStaticVoidMethod(env, clazz,
                (*env)->GetStaticMethodID(env, clazz, "OnComputerStatusChanged", "(Z)V"), (jboolean)e.a);
            break;
        }
    }
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_SignIn(JNIEnv *env, jclass clazz,
        jstring emailAddress, jstring password, jstring deviceName)
{
    char email[FIELD], pwd[FIELD];
    int i;
    /* An engine that could not read its data refuses to sign in. */
    if (!g_loaded) {
        Throw(env, E_DATA_FILE);
        return;
    }
    GetString(env, emailAddress, email);
    GetString(env, password, pwd);
    for (i = 0; i < g_nAccounts; i++) {
        Account *a = &g_accounts[i];
        if (strcasecmp(a->email, email) != 0 || strcmp(a->password, pwd) != 0)
            continue;
        if (g_vpnMode) {
            jstring ip = (*env)->NewStringUTF(env, a->virtualIP);
            jstring mask = (*env)->NewStringUTF(env, a->mask);
            (*env)->CallStaticIntMethod(env, clazz,
                (*env)->GetStaticMethodID(env, clazz, "CreateNicDevice", "(Ljava/lang/String;ILjava/lang/String;)I"),
                ip, (jint)a->prefixLength, mask);
            if ((*env)->ExceptionCheck(env))
                return;
            CloseSocket();
            g_socket = socket(AF_INET, SOCK_DGRAM, 0);
            (*env)->CallStaticVoidMethod(env, clazz,
                (*env)->GetStaticMethodID(env, clazz, "ProtectSocket", "(I)V"), (jint)g_socket);
            if ((*env)->ExceptionCheck(env))
                return;
        }
        Queue(env, clazz, EV_SIGNIN_STATUS, 1, 0, a->validDays);
        return;
    }
    Queue(env, clazz, EV_SIGNIN_STATUS, 0, E_WRONG_USER_OR_PASSWORD, 0);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_SignOut(JNIEnv *env, jclass clazz)
{
    CloseSocket();
    Queue(env, clazz, EV_SIGNIN_STATUS, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_Synchronize(JNIEnv *env, jclass clazz)
{
    Queue(env, clazz, EV_OPERATION_COMPLETE, 0, 0, 0);
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_EnumerateCategories(JNIEnv *env, jclass clazz)
{
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "EnumerateCategoriesCallback",
        "(Ljava/lang/String;Ljava/lang/String;)V");
    int i;
    for (i = 0; i < g_nCategories && !(*env)->ExceptionCheck(env); i++)
        (*env)->CallStaticVoidMethod(env, clazz, callback,
            (*env)->NewStringUTF(env, g_categories[i].id), (*env)->NewStringUTF(env, g_categories[i].name));
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_EnumerateComputersByCategory(JNIEnv *env, jclass clazz,
        jstring categoryId)
{
    jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "EnumerateComputersCallback",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ZLjava/lang/String;)V");
    char id[FIELD];
    int i;
    GetString(env, categoryId, id);
    for (i = 0; i < g_nComputers && !(*env)->ExceptionCheck(env); i++) {
        Computer *c = &g_computers[i];
        if (strcasecmp(c->category, id) != 0)
            continue;
        (*env)->CallStaticVoidMethod(env, clazz, callback,
            (*env)->NewStringUTF(env, c->id), (*env)->NewStringUTF(env, c->name),
            (*env)->NewStringUTF(env, c->alias), (*env)->NewStringUTF(env, c->edition),
            (*env)->NewStringUTF(env, c->domain), (jboolean)c->online, (*env)->NewStringUTF(env, c->ipv4));
    }
}

/* Mainframe passes the computer's id: that computer comes online. */
JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_WakeOnLan(JNIEnv *env, jclass clazz, jstring computer)
{
    char id[FIELD];
    int i;
    GetString(env, computer, id);
    for (i = 0; i < g_nComputers; i++) {
        if (strcasecmp(g_computers[i].id, id) == 0) {
            g_computers[i].online = 1;
            Queue(env, clazz, EV_COMPUTER_STATUS, 1, 0, 0);
            return;
        }
    }
}

JNIEXPORT void JNICALL Java_com_talvadex_jni_ClientOM_SetDynamicTcpMapping(JNIEnv *env, jclass clazz,
        jstring remoteAddress, jint serverPort)
{
    GetString(env, remoteAddress, g_mappingAddress);
    g_mappingPort = serverPort;
    printf("ClientOMJni stand-in: localhost:32973 -> %s:%d\n", g_mappingAddress, g_mappingPort);
    fflush(stdout);
}
