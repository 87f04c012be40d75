/*
 * sipsua: the native side of com.gardavik.talk.SipSua, a SIP user agent on Sofia-SIP's nua.
 * The stack runs in a thread of its own. Calls from Java run on that thread through
 * su_task_execute, and every event reaches Java through SipSua.onEvent on it. Media is off in
 * nua: the app supplies every SDP body.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <semaphore.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct handle handle_t;
#define NUA_HMAGIC_T handle_t

#include <sofia-sip/su.h>
#include <sofia-sip/su_wait.h>
#include <sofia-sip/nua.h>
#include <sofia-sip/nua_tag.h>
#include <sofia-sip/sip_header.h>
#include <sofia-sip/sip_status.h>
#include <sofia-sip/tport_tag.h>

/* events of SipSua.onEvent */
enum { INCOMING, ANSWER, BUSY, FAILURE, DENY, HANGUP, MESSAGE, MESSAGE_OK, MESSAGE_FAILED, REG_STATE };

#define MAX_HANDLES 64

/* An account, a call, a MESSAGE or an OPTIONS; its index in handles is its id. */
struct handle {
    int id;
    int account; /* whose credentials answer a challenge */
    int incoming, answered, challenged; /* answered: an incoming call answered */
    nua_handle_t *nh;
    char *user, *pass; /* accounts */
    char *uri;         /* an account's address of record, a MESSAGE's peer */
    char *body;        /* a MESSAGE's text */
};

/* strings and numbers handed from a Java thread to the stack's */
typedef struct {
    char *s[4];
    int n[2];
} args_t;

static JavaVM *jvm;
static jclass sipsua_class;
static jmethodID on_event;
static JNIEnv *loop_env;
static pthread_t loop_thread;
static sem_t ready;
static su_home_t home[1];
static su_root_t *root;
static nua_t *nua;
static int log_messages;
static int current_account = -1;
static handle_t *handles[MAX_HANDLES];

static void emit(int event, int id, char const *msg, char const *param)
{
    JNIEnv *env = loop_env;
    jstring jmsg = msg ? (*env)->NewStringUTF(env, msg) : NULL;
    jstring jparam = param ? (*env)->NewStringUTF(env, param) : NULL;
    (*env)->CallStaticIntMethod(env, sipsua_class, on_event, event, id, jmsg, jparam);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    if (jmsg) (*env)->DeleteLocalRef(env, jmsg);
    if (jparam) (*env)->DeleteLocalRef(env, jparam);
}

/* Emits with the message's body, which is not NUL-terminated, as param. */
static void emit_payload(int event, int id, char const *msg, sip_t const *sip)
{
    char *body = sip && sip->sip_payload ?
        strndup(sip->sip_payload->pl_data, sip->sip_payload->pl_len) : NULL;
    emit(event, id, msg, body);
    free(body);
}

/* Emits with the sender's URI as msg and the body as param. */
static void emit_from(int event, int id, sip_t const *sip)
{
    char *from = url_as_string(home, sip->sip_from->a_url);
    emit_payload(event, id, from, sip);
    su_free(home, from);
}

static handle_t *add_handle(int account)
{
    for (int id = 0; id < MAX_HANDLES; id++) {
        if (!handles[id]) {
            handle_t *h = calloc(1, sizeof *h);
            h->id = id;
            h->account = account;
            return handles[id] = h;
        }
    }
    return NULL;
}

static handle_t *get_handle(int id)
{
    return id >= 0 && id < MAX_HANDLES ? handles[id] : NULL;
}

static void free_handle(handle_t *h)
{
    handles[h->id] = NULL;
    if (h->id == current_account) current_account = -1;
    if (h->nh) nua_handle_destroy(h->nh);
    free(h->user);
    free(h->pass);
    free(h->uri);
    free(h->body);
    free(h);
}

/* Answers a first challenge with the account's credentials; 0 when there is nothing to answer. */
static int authenticate(handle_t *h, sip_t const *sip)
{
    handle_t *account = get_handle(h->account);
    msg_auth_t const *au = sip->sip_www_authenticate ? sip->sip_www_authenticate
                                                     : sip->sip_proxy_authenticate;
    if (h->challenged || !account || !au) return 0;
    char *auth = su_sprintf(home, "%s:%s:%s:%s", au->au_scheme,
                            msg_params_find(au->au_params, "realm="), account->user, account->pass);
    nua_authenticate(h->nh, NUTAG_AUTH(auth), TAG_END());
    su_free(home, auth);
    h->challenged = 1;
    return 1;
}

static void incoming_call(nua_handle_t *nh, sip_t const *sip)
{
    handle_t *h = add_handle(current_account);
    if (!h) {
        nua_respond(nh, SIP_486_BUSY_HERE, TAG_END());
        nua_handle_destroy(nh);
        return;
    }
    h->nh = nh;
    h->incoming = 1;
    nua_handle_bind(nh, h);
    nua_respond(nh, SIP_180_RINGING, TAG_END());
    emit_from(INCOMING, h->id, sip);
}

static void on_nua(nua_event_t event, int status, char const *phrase, nua_t *n, nua_magic_t *magic,
                   nua_handle_t *nh, handle_t *h, sip_t const *sip, tagi_t tags[])
{
    if (event == nua_r_shutdown) {
        if (status >= 200) su_root_break(root);
        return;
    }
    if (event == nua_i_invite && !h) {
        incoming_call(nh, sip);
        return;
    }
    if (event == nua_i_message) {
        emit_from(MESSAGE, -1, sip);
        if (!h) nua_handle_destroy(nh);
        return;
    }
    if (!h) return;
    if ((status == 401 || status == 407) && authenticate(h, sip)) return;
    if (status >= 200 && status < 300) h->challenged = 0;
    int state = -1;
    switch (event) {
    case nua_r_register:
        if (status >= 200) emit(REG_STATE, status, NULL, NULL);
        if (status >= 300) free_handle(h); /* nothing registered, nothing to keep */
        break;
    case nua_r_invite:
        if (status >= 200 && status < 300) {
            emit_payload(ANSWER, h->id, NULL, sip);
        } else if (status >= 300) {
            emit(status == 486 ? BUSY : status == 603 ? DENY : FAILURE, h->id, NULL, NULL);
            /* a refused challenge leaves the call waiting for credentials that will not come */
            if (status == 401 || status == 407) free_handle(h);
        }
        break;
    case nua_i_bye:
    case nua_i_cancel:
        emit(HANGUP, h->id, NULL, NULL);
        break;
    case nua_r_message:
        if (status >= 200) {
            emit(status < 300 ? MESSAGE_OK : MESSAGE_FAILED, h->account, h->uri, h->body);
            free_handle(h);
        }
        break;
    case nua_r_unregister:
    case nua_r_options:
        if (status >= 200) free_handle(h);
        break;
    case nua_i_state:
        tl_gets(tags, NUTAG_CALLSTATE_REF(state), TAG_END());
        if (state == nua_callstate_terminated) free_handle(h);
        break;
    default:
        break;
    }
}

/* Writes into addr the local address that routes to the host of a SIP URI or host[:port]. */
static int local_address(char const *uri, char *addr)
{
    char host[256];
    if (!strncmp(uri, "sip:", 4)) uri += 4;
    snprintf(host, sizeof host, "%.*s", (int) strcspn(uri, ":;>"), uri);
    struct addrinfo hints = {.ai_family = AF_INET, .ai_socktype = SOCK_DGRAM}, *ai;
    if (getaddrinfo(host, "5060", &hints, &ai)) return -1;
    struct sockaddr_in local;
    socklen_t len = sizeof local;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    int failed = fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen)
                 || getsockname(fd, (struct sockaddr *) &local, &len);
    if (fd >= 0) close(fd);
    freeaddrinfo(ai);
    return failed || !inet_ntop(AF_INET, &local.sin_addr, addr, INET_ADDRSTRLEN) ? -1 : 0;
}

/* Creates the stack at the first login, bound to the address that routes to the server. */
static int start_nua(char const *server)
{
    char addr[INET_ADDRSTRLEN], url[64];
    if (nua) return 0;
    if (local_address(server, addr)) return -1;
    snprintf(url, sizeof url, "sip:%s:*;transport=udp", addr);
    nua = nua_create(root, on_nua, NULL, NUTAG_URL(url), NUTAG_MEDIA_ENABLE(0),
                     NUTAG_OUTBOUND("no-validate"), TAG_END());
    if (nua) nua_set_params(nua, TPTAG_LOG(log_messages), TAG_END());
    return nua ? 0 : -1;
}

static int do_register(void *arg)
{
    args_t *a = arg; /* proxy, user, pass, domain */
    handle_t *h;
    if (start_nua(a->s[0] ? a->s[0] : a->s[3]) || !(h = add_handle(-1))) return -1;
    if (a->s[0]) nua_set_params(nua, NUTAG_PROXY(a->s[0]), TAG_END());
    h->account = h->id;
    h->user = a->s[1];
    h->pass = a->s[2];
    a->s[1] = a->s[2] = NULL;
    if (asprintf(&h->uri, "sip:%s@%s", h->user, a->s[3]) < 0) h->uri = NULL;
    h->nh = nua_handle(nua, h, SIPTAG_TO_STR(h->uri), SIPTAG_FROM_STR(h->uri),
                       NUTAG_M_USERNAME(h->user), TAG_END());
    nua_register(h->nh, TAG_END());
    current_account = h->id;
    return h->id;
}

static int do_unregister(void *arg)
{
    handle_t *h = get_handle(((args_t *) arg)->n[0]);
    if (!h || h->account != h->id) return -1;
    if (h->id == current_account) current_account = -1;
    nua_unregister(h->nh, TAG_END());
    return 0;
}

/* A new handle of the account, to the peer; NULL without one. */
static handle_t *new_request(int account_id, char const *peer)
{
    handle_t *account = get_handle(account_id), *h;
    if (!nua || !account || !(h = add_handle(account->id))) return NULL;
    h->nh = nua_handle(nua, h, SIPTAG_TO_STR(peer), SIPTAG_FROM_STR(account->uri),
                       NUTAG_M_USERNAME(account->user), TAG_END());
    return h;
}

static int do_invite(void *arg)
{
    args_t *a = arg; /* target, offer */
    handle_t *h = new_request(current_account, a->s[0]);
    if (!h) return -1;
    nua_invite(h->nh, SIPTAG_CONTENT_TYPE_STR("application/sdp"), SIPTAG_PAYLOAD_STR(a->s[1]),
               TAG_END());
    return h->id;
}

static int do_answer(void *arg)
{
    args_t *a = arg; /* answer; call id */
    handle_t *h = get_handle(a->n[0]);
    if (!h || !h->incoming) return -1;
    nua_respond(h->nh, SIP_200_OK, SIPTAG_CONTENT_TYPE_STR("application/sdp"),
                SIPTAG_PAYLOAD_STR(a->s[0]), TAG_END());
    h->answered = 1;
    return 0;
}

/* Code 2 answers 486, 3 answers 500, 4 and 5 answer 603; a call under way gets BYE or CANCEL. */
static int do_bye(void *arg)
{
    args_t *a = arg; /* call id, code */
    handle_t *h = get_handle(a->n[0]);
    if (!h) return -1;
    if (h->incoming && !h->answered) {
        int status = a->n[1] == 2 ? 486 : a->n[1] == 3 ? 500 : 603;
        nua_respond(h->nh, status, sip_status_phrase(status), TAG_END());
    } else {
        nua_bye(h->nh, TAG_END());
    }
    return 0;
}

static int do_message(void *arg)
{
    args_t *a = arg; /* target, body */
    handle_t *h = new_request(current_account, a->s[0]);
    if (!h) return -1;
    h->uri = a->s[0];
    h->body = a->s[1];
    a->s[0] = a->s[1] = NULL;
    nua_message(h->nh, SIPTAG_CONTENT_TYPE_STR("text/plain"), SIPTAG_PAYLOAD_STR(h->body), TAG_END());
    return 0;
}

static int do_options(void *arg)
{
    args_t *a = arg; /* peer; account */
    handle_t *h = new_request(a->n[0], a->s[0]);
    if (!h) return -1;
    nua_options(h->nh, TAG_END());
    return 0;
}

static int do_log(void *arg)
{
    if (nua) nua_set_params(nua, TPTAG_LOG(log_messages), TAG_END());
    return 0;
}

static int do_shutdown(void *arg)
{
    if (nua) nua_shutdown(nua);
    else su_root_break(root);
    return 0;
}

static void *loop(void *arg)
{
    (*jvm)->AttachCurrentThread(jvm, (void **) &loop_env, NULL);
    su_init();
    su_home_init(home);
    root = su_root_create(NULL);
    sem_post(&ready);
    if (root) {
        su_root_run(root);
        if (nua) nua_destroy(nua);
        nua = NULL;
        for (int id = 0; id < MAX_HANDLES; id++) {
            if (handles[id]) {
                handles[id]->nh = NULL;
                free_handle(handles[id]);
            }
        }
        su_root_destroy(root);
    }
    su_home_deinit(home);
    su_deinit();
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* Runs fn on the stack's thread and frees the strings that it left in args. */
static int run(int (*fn)(void *), args_t *args)
{
    int ret = -1;
    if (root && su_task_execute(su_root_task(root), fn, args, &ret) < 0) ret = -1;
    for (int i = 0; i < 4; i++) free(args->s[i]);
    return ret;
}

static char *copy(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    char const *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *c = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return c;
}

#define JNI(name) JNIEXPORT jint JNICALL Java_com_gardavik_talk_SipSua_##name

JNI(initialize)(JNIEnv *env, jclass cls, jboolean debug)
{
    if (root) return 0;
    (*env)->GetJavaVM(env, &jvm);
    sipsua_class = (*env)->NewGlobalRef(env, cls);
    on_event = (*env)->GetStaticMethodID(env, cls, "onEvent", "(IILjava/lang/String;Ljava/lang/String;)I");
    log_messages = debug;
    sem_init(&ready, 0, 0);
    if (pthread_create(&loop_thread, NULL, loop, NULL)) return -1;
    sem_wait(&ready);
    return root ? 0 : -1;
}

JNI(showDetailLog)(JNIEnv *env, jclass cls, jboolean show)
{
    args_t a = {{NULL}};
    log_messages = show;
    return run(do_log, &a);
}

JNI(reg)(JNIEnv *env, jclass cls, jstring user, jstring pass, jstring domain)
{
    args_t a = {{NULL, copy(env, user), copy(env, pass), copy(env, domain)}};
    return run(do_register, &a);
}

JNI(reg2)(JNIEnv *env, jclass cls, jstring proxy, jstring user, jstring pass, jstring domain)
{
    args_t a = {{copy(env, proxy), copy(env, user), copy(env, pass), copy(env, domain)}};
    return run(do_register, &a);
}

JNI(unreg)(JNIEnv *env, jclass cls, jint account)
{
    args_t a = {{NULL}, {account}};
    return run(do_unregister, &a);
}

JNI(sendInvite)(JNIEnv *env, jclass cls, jstring target, jstring offer)
{
    args_t a = {{copy(env, target), copy(env, offer)}};
    return run(do_invite, &a);
}

JNI(sendAnswer)(JNIEnv *env, jclass cls, jint callid, jstring answer)
{
    args_t a = {{copy(env, answer)}, {callid}};
    return run(do_answer, &a);
}

JNI(sendBye)(JNIEnv *env, jclass cls, jint callid, jint code)
{
    args_t a = {{NULL}, {callid, code}};
    return run(do_bye, &a);
}

JNI(sendMessage)(JNIEnv *env, jclass cls, jstring target, jstring body)
{
    args_t a = {{copy(env, target), copy(env, body)}};
    return run(do_message, &a);
}

JNI(sendOptions)(JNIEnv *env, jclass cls, jint account, jstring peer)
{
    args_t a = {{copy(env, peer)}, {account}};
    return run(do_options, &a);
}

JNI(cleanup)(JNIEnv *env, jclass cls)
{
    args_t a = {{NULL}};
    if (!root) return -1;
    run(do_shutdown, &a);
    pthread_join(loop_thread, NULL);
    root = NULL;
    (*env)->DeleteGlobalRef(env, sipsua_class);
    return 0;
}
