package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server endpoints of a member's records (member/*): money in and out, a donation's decision
 * and its payment, the donors a payment carried, the campaigns supported, the donations; as
 * AccountAmountActivity, DetialByDecisionActivity, DetialByDonationActivity, PaymentRecipientFragment,
 * DonationSourceFragment, MyActivitiesActivity and DonationRecordActivity call them. A member's donation
 * is one record under two names: its decision id is its donation id.
 */
final class AccountApi {

	private AccountApi() {
	}

	static void register(final StubServer s) {
		final Store st = s.store;

		// {member_id, create_time, num_of_row} -> MemberTransactionResponse: money in (type 0, a sponsor's
		// payment for a support) and out (type 1, a donation; status 1 donated, 2 paid out), newest first
		s.route("member/getMbrDecisionByMbrID.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m == null) return fail("2");
			List<Map<String, Object>> list = new ArrayList<>();
			for (int i = st.log.size() - 1; i >= 0; i--) {
				Object record = st.log.get(i);
				if (record instanceof Store.SponsorPay && ((Store.SponsorPay) record).memberId.equals(m.id)) {
					Store.SponsorPay p = (Store.SponsorPay) record;
					Store.Camp c = st.camps.get(p.campId);
					list.add(map("type", "0", "campId", String.valueOf(c.id), "campTitle", c.title,
							"amount", Store.money(p.amount), "createTime", p.time));
				} else if (record instanceof Store.Decision && ((Store.Decision) record).memberId.equals(m.id)) {
					Store.Decision d = (Store.Decision) record;
					Store.Fund f = st.funds.get(d.fundId);
					list.add(map("type", "1", "fundDecisionId", d.id, "fundId", String.valueOf(f.id), "fundTitle", f.title,
							"amount", Store.money(d.amount), "createTime", d.time, "status", d.paymentId == null ? "1" : "2"));
				}
			}
			return ok(map("memberId", m.id,
					"mbrFundTransactionList", olderFirstPage(list, r.str("create_time"), r.integer("num_of_row", 6))));
		});

		// DetialByDecisionActivity: {fund_id, fund_decision_id} -> PayRecordStatusResponse
		s.route("member/getDetailByDecisionId.do", r -> {
			Store.Decision d = st.decision(r.str("fund_decision_id"));
			if (d == null) return fail("1");
			Store.Fund f = st.funds.get(d.fundId);
			Store.Payment p = d.paymentId == null ? null : st.payments.get(d.paymentId);
			return ok(map("fundDecisionId", d.id, "memberId", d.memberId, "fundId", String.valueOf(f.id),
					"fundTitle", f.title, "fundPhoto", f.photo, "amount", d.amount, "createTime", d.time,
					"status", p == null ? 1 : 2, "payRecordId", p == null ? null : p.id,
					"payRecordAmount", p == null ? null : Store.money(p.amount),
					"payRecordCreateTime", p == null ? null : p.created, "payRecordPaidTime", p == null ? null : p.paid,
					"paidTime", p == null ? null : p.paid));
		});

		// DetialByDonationActivity: {member_id, donation_id} -> DonationRecordDetailResponse
		s.route("member/getDetailByDonationID.do", r -> {
			Store.Decision d = st.decision(r.str("donation_id"));
			if (d == null) return fail("1");
			Store.Fund f = st.funds.get(d.fundId);
			Store.Payment p = d.paymentId == null ? null : st.payments.get(d.paymentId);
			return ok(map("donationId", d.id, "memberId", d.memberId, "fundId", String.valueOf(f.id),
					"fundTitle", f.title, "fundPhoto", f.photo, "fundTotal", Store.money(st.fundTotal(f)),
					"amount", Store.money(d.amount), "createTime", d.time, "paidTime", d.time,
					"status", p == null ? "1" : "2", "payRecordId", p == null ? null : p.id,
					"payRecordAmount", p == null ? null : Store.money(p.amount),
					"payRecordCreateTime", p == null ? null : p.created, "payRecordPaidTime", p == null ? null : p.paid));
		});

		// PaymentRecipientFragment, DonationSourceFragment (tag 0): {member_id, donation_id} -> the payment
		// that carried the donation out (donationSourceType 1: donors); a campaign's sponsors' donation to a
		// fund (its id as in the fund history) -> the fund's payment of that campaign (0: the sponsors)
		s.route("member/getPaymentByDonationID.do", r -> {
			Store.Decision d = st.decision(r.str("donation_id"));
			Store.Payment p = d == null || d.paymentId == null ? null : st.payments.get(d.paymentId);
			for (Store.CampSupport cs : st.seed.campSupports) {
				if (d != null || !cs.id.equals(r.str("donation_id"))) continue;
				for (Store.Payment sp : st.payments.values()) {
					if (sp.campId != null && sp.campId == cs.campId && sp.fundId == cs.fundId) p = sp;
				}
			}
			if (p == null) return fail("1");
			return ok(payment(st, p, "1"));
		});

		// PaymentRecipientFragment, DonationSourceFragment (tag 1): {fund_id, funddecision_id} -> the payment
		// that carried the decision out (donationSourceType 2: donors)
		s.route("member/getPaymentByDecisionID.do", r -> {
			Store.Decision d = st.decision(r.str("funddecision_id"));
			Store.Payment p = d == null || d.paymentId == null ? null : st.payments.get(d.paymentId);
			if (p == null) return fail("1");
			return ok(payment(st, p, "2"));
		});

		// DonationSourceFragment: {pay_record_id, amount, input_id (after this donation; "" from the first),
		// num_of_row, donation_source_type} -> DonationRecordResponse: the donors whose money the payment carried
		s.route("member/getPayMbrListByPayID.do", r -> {
			Store.Payment p = st.payments.get(r.str("pay_record_id"));
			if (p == null) return fail("1");
			List<Map<String, Object>> donors = new ArrayList<>();
			int n = 0;
			for (Store.Donor dn : p.donors) {
				donors.add(map("donationId", p.id + "-" + (++n), "type", "1", "amount", Store.money(dn.amount),
						"mbrNickName", dn.nickname, "mbrPhotoId", dn.photo));
			}
			for (String id : p.decisionIds) {
				Store.Decision d = st.decision(id);
				Store.Member m = st.memberById(d.memberId);
				donors.add(map("donationId", d.id, "memberId", m.id, "type", "1", "amount", Store.money(d.amount),
						"mbrNickName", m.nickname, "mbrPhotoId", m.photoId));
			}
			return ok(map("payRecordId", p.id,
					"donationList", after(donors, "donationId", r.str("input_id"), r.integer("num_of_row", 10))));
		});

		// MyActivitiesActivity: {member_id, create_time, num_of_row} -> CampListResponse: campaigns supported
		s.route("member/getMbrActionByMbrID.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m == null) return fail("2");
			List<Map<String, Object>> list = new ArrayList<>();
			for (int i = st.supports.size() - 1; i >= 0; i--) {
				Store.Support sp = st.supports.get(i);
				if (!sp.memberId.equals(m.id)) continue;
				Store.Camp c = st.camps.get(sp.campId);
				list.add(map("campId", String.valueOf(c.id), "title", c.title, "mainPhotoId", c.photo,
						"status", c.status, "periodCamp", c.cycles > 1, "createTime", sp.time));
			}
			return ok(map("memberId", m.id,
					"campList", olderFirstPage(list, r.str("create_time"), r.integer("num_of_row", 10))));
		});

		// DonationRecordActivity: {member_id, donation_id (after this one; "" from the newest), num_of_row}
		// -> DonationListResponse
		s.route("member/getMbrDonationByMbrID.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			if (m == null) return fail("2");
			List<Map<String, Object>> list = new ArrayList<>();
			for (int i = st.decisions.size() - 1; i >= 0; i--) {
				Store.Decision d = st.decisions.get(i);
				if (!d.memberId.equals(m.id)) continue;
				Store.Fund f = st.funds.get(d.fundId);
				list.add(map("donationId", d.id, "fundId", String.valueOf(f.id), "fundTitle", f.title, "fundPhoto", f.photo,
						"amount", Store.money(d.amount), "createTime", d.time, "status", d.paymentId == null ? "1" : "2"));
			}
			return ok(map("memberId", m.id,
					"donationList", after(list, "donationId", r.str("donation_id"), r.integer("num_of_row", 10))));
		});
	}

	/** A payment as CharityCampPayRecordResponse and FundPayRecordResponse read it (all text). */
	private static Map<String, Object> payment(Store st, Store.Payment p, String donorsSourceType) {
		Store.Fund f = st.funds.get(p.fundId);
		Store.Camp c = p.campId == null ? null : st.camps.get(p.campId);
		return map("payRecordId", p.id, "payRecordPhotoId", p.photo, "payRecordAmount", Store.money(p.amount),
				"payRecordCreateTime", p.created, "payRecordPaidTime", p.paid, "status", "2",
				"donationSourceType", c == null ? donorsSourceType : "0",
				"fundId", String.valueOf(f.id), "fundTitle", f.title, "fundPhoto", f.photo,
				"charityCampId", c == null ? null : String.valueOf(c.id), "charityCampTitle", c == null ? null : c.title,
				"charityCampPhoto", c == null ? null : c.photo);
	}

	/**
	 * Of a newest-first list, the rows older than createTime; a createTime of now or later (the first
	 * page, which the app asks with its current time) takes the newest.
	 */
	private static List<Map<String, Object>> olderFirstPage(List<Map<String, Object>> list, String createTime, int rows) {
		boolean first = createTime == null || createTime.isEmpty() || createTime.compareTo(Store.now()) >= 0;
		List<Map<String, Object>> older = new ArrayList<>();
		for (Map<String, Object> e : list) {
			if (first || ((String) e.get("createTime")).compareTo(createTime) < 0) older.add(e);
		}
		return Store.slice(older, 0, rows);
	}

	/** The rows after the one whose key is id (from the first when id is empty). */
	private static List<Map<String, Object>> after(List<Map<String, Object>> list, String key, String id, int rows) {
		int from = 0;
		if (id != null && !id.isEmpty()) {
			for (int i = 0; i < list.size(); i++) {
				if (id.equals(list.get(i).get(key))) from = i + 1;
			}
		}
		return Store.slice(list, from, rows);
	}
}
