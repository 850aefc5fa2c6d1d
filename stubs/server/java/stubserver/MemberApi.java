package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in server endpoints of start-up (initial/*) and membership (member/* of the account itself,
 * photo/upload.do), as WelcomeActivity, PushDemoReceiver, LoginActivity, the password and
 * registration screens, AccountInfoActivity, AccountFragment, SettingActivity and SupportActivity call them.
 */
final class MemberApi {

	private static final SecureRandom RANDOM = new SecureRandom();

	private MemberApi() {
	}

	static void register(final StubServer s) {
		final Store st = s.store;
		final StubServer.Settings set = s.settings;

		// WelcomeActivity: {codeversion, platform} -> MaintenanceStatusResponse
		s.route("initial/checkMaint.do", r -> ok(map("maintFlag", set.maintenance,
				"presetMaintFlag", set.presetMaintenance,
				"serverMaintFrom", set.presetMaintenance ? set.maintFrom : null,
				"serverMaintTo", set.presetMaintenance ? set.maintTo : null)));

		// WelcomeActivity: {codeversion, platform} -> AppUpdateResponse; a newer code version is a forced update
		s.route("initial/checkUpdate.do", r -> {
			Integer sent = r.intOrNull("codeversion");
			boolean force = sent != null && set.codeVersion > sent;
			return ok(map("forceUpdate", force, "updateLink",
					force ? s.origin() + "/AppAdmin/download/shanwoxing-" + set.codeVersion + ".apk" : null));
		});

		// WelcomeActivity: {dataversion, platform} -> VersionUpdateResponse with the key-values to store
		s.route("initial/dataUpdate.do", r -> {
			Integer sent = r.intOrNull("dataversion");
			boolean update = sent == null || set.dataVersion > sent;
			List<Object> actions = new ArrayList<>();
			if (update) {
				actions.add(map("action", "update", "value", st.monthFigures(set.dataVersion)));
				if (!set.presetMaintenance) {
					// no preset window any more: the app forgets one it stored
					actions.add(map("action", "delete", "value",
							map("serverMaintFlag", "", "serverMaintFrom", "", "serverMaintTo", "")));
				}
			}
			return ok(map("version", set.dataVersion, "update", update, "updateAction", actions));
		});

		// PushDemoReceiver: {notification_token, platform} -> ReasonResponse
		s.route("initial/commitTokens.do", r -> {
			String token = r.str("notification_token");
			if (token == null || token.isEmpty()) return map("success", true, "reason", "1", "result", map("success", false));
			st.pushTokens.add(token);
			return ok(map("success", true));
		});

		// {phone, mbr_exist_check} -> PhoneRequestResponse; a code to the outbox
		s.route("member/sendSMS.do", r -> {
			String phone = r.str("phone");
			if (phone == null || !phone.matches("1\\d{10}")) {
				return map("success", true, "reason", "0002", "result", map("requestResult", false, "phoneNum", phone));
			}
			if (r.bool("mbr_exist_check") && st.memberByPhone(phone) != null) {
				return map("success", true, "reason", "0001", "result", map("requestResult", false, "phoneNum", phone));
			}
			s.outbox.send(phone, String.format("%06d", RANDOM.nextInt(1000000)));
			return ok(map("requestResult", true, "phoneNum", phone));
		});

		// {phone_num, sms_code} -> PhoneActionResponse; true only for the last code sent to that phone
		s.route("member/validationSMS.do", r -> {
			String phone = r.str("phone_num");
			String code = r.str("sms_code");
			boolean action = phone != null && code != null && code.equals(s.outbox.lastCode(phone));
			if (action) st.validatedPhones.add(phone);
			return ok(map("action", action, "phoneNum", phone));
		});

		// {phone, nickname, pw, birthday, gender} -> RegisterResponse; only a validated, unregistered phone
		s.route("member/register.do", r -> {
			String phone = r.str("phone");
			String pw = r.str("pw");
			String nickname = r.str("nickname");
			if (phone == null || !st.validatedPhones.contains(phone) || st.memberByPhone(phone) != null
					|| pw == null || pw.isEmpty() || nickname == null || nickname.isEmpty()) {
				return ok(map("register_success", false));
			}
			st.validatedPhones.remove(phone);
			Store.Member m = st.addMember(phone, nickname, pw, r.str("birthday"), r.str("gender"));
			return ok(map("register_success", true, "vid", Integer.parseInt(m.vid), "member_id", m.id));
		});

		// LoginActivity: {phone, pw, time, notification_token, platform} -> LoginResponse (reason 1 password, 2 phone)
		s.route("member/login.do", r -> {
			Store.Member m = st.memberByPhone(r.str("phone"));
			if (m == null) return map("success", false, "reason", "2", "result", map("login_success", false));
			if (!Store.checkPassword(m, r.str("pw"), r.str("time"))) {
				return map("success", false, "reason", "1", "result", map("login_success", false));
			}
			m.token = r.str("notification_token");
			return ok(map("login_success", true,
					"member_info", map("id", m.id, "photoId", m.photoId, "nickname", m.nickname)));
		});

		// LoginActivity, AccountInfoActivity: {m_id, pw, time, ...} -> UserInfoResponse (reason 1 password, 2 number)
		s.route("member/vidLogin.do", r -> {
			Store.Member m = st.memberByVid(r.str("m_id"));
			if (m == null) return fail("2");
			if (!Store.checkPassword(m, r.str("pw"), r.str("time"))) return fail("1");
			m.token = r.str("notification_token");
			return ok(map("id", m.id, "nickname", m.nickname, "photoId", m.photoId, "success", true));
		});

		// FindPswActivity: {phone, new_password, create_time, encrypted_code} -> UpdateCheckResponse (the phone validated)
		s.route("member/resetPwd.do", r -> {
			Store.Member m = st.memberByPhone(r.str("phone"));
			String newPw = r.str("new_password");
			if (m == null) return ok(map("update", false, "reason", "2"));
			if (!st.validatedPhones.contains(m.phone)) return ok(map("update", false, "reason", "3"));
			if (newPw == null || newPw.isEmpty()
					|| !Store.md5(newPw + r.str("create_time")).equalsIgnoreCase(String.valueOf(r.str("encrypted_code")))) {
				return ok(map("update", false, "reason", "1"));
			}
			st.validatedPhones.remove(m.phone);
			m.pw = newPw;
			return ok(map("update", true));
		});

		// AccountInfoActivity: {member_id, encrypted_code, new_password, create_time} -> UpdateStatusResponse
		s.route("member/changePwd.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			String newPw = r.str("new_password");
			if (m == null) return fail("2");
			if (newPw == null || newPw.isEmpty()
					|| !Store.md5(m.pw + r.str("create_time")).equalsIgnoreCase(String.valueOf(r.str("encrypted_code")))) {
				return fail("1");
			}
			m.pw = newPw;
			return ok(map("update", true));
		});

		// AccountInfoActivity: {member_id, nick_name, gender, birthday} -> UpdateStatusResponse
		s.route("member/updateMemberDetail.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m == null) return fail("2");
			String nick = r.str("nick_name");
			if (nick != null && !nick.isEmpty()) m.nickname = nick;
			if (r.str("gender") != null) m.gender = r.str("gender");
			if (r.str("birthday") != null) m.birthday = Store.normalizeDate(r.str("birthday"));
			return ok(map("update", true));
		});

		// AccountInfoActivity, SupportActivity: {member_id, phone_num} -> SuccessResponse; a validated, free phone
		s.route("member/updatePhoneNum.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			String phone = r.str("phone_num");
			if (m == null || phone == null || !st.validatedPhones.contains(phone)) return fail("1");
			Store.Member other = st.memberByPhone(phone);
			if (other != null && other != m) return fail("0001");
			st.validatedPhones.remove(phone);
			m.phone = phone;
			return ok(map("success", true));
		});

		// {member_id} -> MemberProfileResponse
		s.route("member/getMemberByID.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m == null) return fail("2");
			return ok(map("memberId", m.id, "vid", m.vid, "nickname", m.nickname, "photoId", m.photoId,
					"gender", m.gender, "phoneNum", m.phone, "birthday", m.birthday));
		});

		// AccountFragment, SupportActivity: {member_id} -> SponsorAccountResponse
		s.route("member/getMbrAccBalanceByMbrID.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m == null) return fail("2");
			double fromSponsors = 0, donated = 0;
			for (Store.SponsorPay p : st.sponsorPays) if (p.memberId.equals(m.id)) fromSponsors += p.amount;
			for (Store.Decision d : st.decisions) if (d.memberId.equals(m.id)) donated += d.amount;
			int supported = 0;
			for (Store.Support sp : st.supports) if (sp.memberId.equals(m.id)) supported++;
			return ok(map("memberId", m.id, "name", m.nickname, "accBalance", Store.money(m.balance),
					"numOfCampSupported", String.valueOf(supported),
					"amountFromCampSupported", Store.money(fromSponsors), "donationAmount", Store.money(donated)));
		});

		// AccountFragment: {member_id, notification_token, platform} -> ExitResponse
		s.route("member/logOff.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m != null) m.token = null;
			return ok(map("exit", true));
		});

		// SettingActivity: {member_id, notification_token, platform, status (0 on, 1 off)} -> UpdateFlagResponse
		s.route("member/setPushStatus.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			Integer status = r.intOrNull("status");
			if (m == null || status == null) return ok(map("update", false));
			m.pushStatus = status;
			m.token = r.str("notification_token");
			return ok(map("update", true));
		});

		// multipart {member_id, uploadFormElement (the image)} -> ResultFlagResponse; the member's new photo
		s.route("photo/upload.do", r -> {
			Map<String, byte[]> parts = multipart(r);
			byte[] id = parts.get("member_id");
			byte[] image = parts.get("uploadFormElement");
			Store.Member m = id == null ? null : st.memberById(new String(id, StandardCharsets.UTF_8).trim());
			if (m == null || image == null || image.length == 0) return ok(map("resultFlag", false));
			m.photoId = st.storeUpload(image);
			return ok(map("resultFlag", true));
		});
	}

	/** The named parts of a multipart/form-data body. */
	static Map<String, byte[]> multipart(StubServer.Req r) {
		Map<String, byte[]> parts = new HashMap<>();
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(r.contentType));
		if (!bm.find()) return parts;
		byte[] delimiter = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = r.body;
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, start);
			if (headerEnd < 0 || next < 0) break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			Matcher nm = Pattern.compile("name\\s*=\\s*\"([^\"]*)\"").matcher(headers);
			int dataEnd = next - 2; // the CRLF before the delimiter
			if (nm.find() && dataEnd >= headerEnd + 4) {
				byte[] data = new byte[dataEnd - (headerEnd + 4)];
				System.arraycopy(body, headerEnd + 4, data, 0, data.length);
				parts.put(nm.group(1), data);
			}
			pos = next;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
