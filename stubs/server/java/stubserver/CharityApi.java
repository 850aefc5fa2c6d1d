package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server endpoints of campaigns (charity/*): the home list, nearby and search, the detail,
 * its progress, events, votes and sponsors, supporting (by action, or at a sponsor's place), voting,
 * and a payment event; as CharityListFragment, SearchActivity, CharityDetialActivity, ActionRecordActivity,
 * CharityEventActivity, the support screens, VoteActivity, VoteDetialActivity, VoteResultActivity,
 * SponsorActivity and DonationSourceFragment call them.
 */
final class CharityApi {

	private CharityApi() {
	}

	static void register(final StubServer s) {
		final Store st = s.store;

		// {word, start_index (a 1-based page), num_of_row} -> CharityCampListResponse: campaigns not completed
		s.route("charity/getUncompletedCharity.do", r -> campList(st, r, false));
		// ... + {province, city, area}
		s.route("charity/getUncompletedCharityNear.do", r -> campList(st, r, true));

		// {charity_camp_id, member_id} -> CharityCampDetailResponse
		s.route("charity/getCharityByID.do", r -> {
			Store.Camp c = st.camps.get(r.integer("charity_camp_id", -1));
			if (c == null) return fail("1");
			String memberId = r.str("member_id");
			boolean supported = memberId != null && st.support(memberId, c.id, c.period) != null;
			return ok(map("charityCamp", detail(st, c), "supportedFlag", supported));
		});

		// {charity_camp_id, period_num} -> SupportStatsResponse, from the supports recorded
		s.route("charity/getProgressByCharityID.do", r -> {
			Store.Camp c = st.camps.get(r.integer("charity_camp_id", -1));
			if (c == null) return fail("1");
			int period = r.integer("period_num", c.period);
			return ok(map("supportCount", st.supportCount(c, period), "reachRate", String.valueOf(st.reachRate(c, period))));
		});

		// {camp_id, start_index (a 1-based page; 0 is the first), num_of_row} -> CampEventsResponse, newest first
		s.route("charity/getEventByCampID.do", r -> {
			Store.Camp c = st.camps.get(r.integer("camp_id", -1));
			if (c == null) return fail("1");
			List<Map<String, Object>> events = new ArrayList<>();
			for (Store.Event e : c.events) {
				boolean html = e.html != null;
				events.add(map("id", e.id, "type", String.valueOf(e.type), "createDate", e.date, "content", e.content,
						"percentAge", e.percent == null ? null : String.valueOf(e.percent),
						"htmlIntroMode", html, "htmlIntro", html ? Store.base64(e.html) : null,
						"htmlContentMode", html && !e.introOnly,
						"htmlContent", html ? Store.base64(e.page != null ? e.page : e.html) : null));
			}
			for (Store.Payment p : st.payments.values()) {
				if (p.campId != null && p.campId == c.id) {
					events.add(map("id", p.id, "type", "4", "createDate", p.paid, "paymentRecordId", p.id,
							"amount", Store.money(p.amount), "htmlIntroMode", false, "htmlContentMode", false));
				}
			}
			events.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("createDate")).reversed());
			return ok(map("CampEventList", Store.page(events, r.integer("start_index", 1), r.integer("num_of_row", 10))));
		});

		// {camp_id, period_num} -> VoteDataResponse: the period's counts from the votes cast
		s.route("charity/getVoteDataList.do", r -> {
			Store.Camp c = st.camps.get(r.integer("camp_id", -1));
			if (c == null) return fail("1");
			int period = r.integer("period_num", c.period);
			List<Object> list = new ArrayList<>();
			for (int fundId : c.funds) {
				Store.Fund f = st.funds.get(fundId);
				list.add(map("fundId", String.valueOf(fundId), "fundTitle", f.title,
						"numOfVote", String.valueOf(st.voteCount(c, period, fundId))));
			}
			return ok(map("voteDataList", list));
		});

		// {charity_camp_id} -> SponsorListResponse
		s.route("charity/getSponsorListByCharityID.do", r -> {
			Store.Camp c = st.camps.get(r.integer("charity_camp_id", -1));
			if (c == null) return fail("1");
			List<Object> list = new ArrayList<>();
			for (int id : c.sponsors) {
				Store.Company co = st.companies.get(id);
				list.add(map("sponsorId", co.id, "sponsorName", co.name, "horiLogoPhoto", co.horiLogo));
			}
			return ok(map("sponsorList", list));
		});

		// {member_id, camp_id, action_type, action_content} -> CreateTimeUpdateResponse: once a member a period
		s.route("charity/setCharityCompleted.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			Store.Camp c = st.camps.get(r.integer("camp_id", -1));
			if (m == null || c == null || c.status != 1 || st.support(m.id, c.id, c.period) != null) {
				return ok(map("update", false));
			}
			Store.Support sp = new Store.Support();
			sp.memberId = m.id;
			sp.campId = c.id;
			sp.period = c.period;
			sp.actionType = r.integer("action_type", c.actionType);
			sp.content = r.str("action_content");
			sp.time = Store.now();
			st.supports.add(sp);
			st.log.add(sp);
			return ok(map("update", true, "createTime", sp.time));
		});

		// WatchAdsActivity tag 2: {member_id, d_camp_id, location_id} -> SponsorInfoResponse;
		// the place's sponsor pays its amount per support into the member's balance, once a member and place
		s.route("charity/setMbrActivityCompleted.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			Store.Location l = st.locations.get(r.str("location_id"));
			if (m == null || l == null) return ok(map("action", false));
			Store.Company co = st.companies.get(l.companyId);
			for (Store.SponsorPay p : st.sponsorPays) {
				if (p.memberId.equals(m.id) && p.locationId.equals(l.id)) {
					return ok(map("action", false, "accBalance", m.balance));
				}
			}
			Store.SponsorPay p = new Store.SponsorPay();
			p.memberId = m.id;
			p.locationId = l.id;
			p.campId = l.campId;
			p.companyId = l.companyId;
			p.amount = l.amount;
			p.time = Store.now();
			st.sponsorPays.add(p);
			st.log.add(p);
			m.balance += l.amount;
			return ok(map("action", true, "amountPerSupport", l.amount, "accBalance", m.balance,
					"sponsorLogo", co.logo, "sponsorName", co.name));
		});

		// VoteActivity: {camp_id} -> CampFundChoiceResponse: the funds the campaign's period votes between
		s.route("charity/getCampFundChoiceListByCampID.do", r -> {
			Store.Camp c = st.camps.get(r.integer("camp_id", -1));
			if (c == null) return fail("1");
			List<Object> list = new ArrayList<>();
			for (int fundId : c.funds) {
				Store.Fund f = st.funds.get(fundId);
				list.add(map("id", String.valueOf(f.id), "title", f.title, "introShort", f.introShort, "voteTablePhoto", f.photo));
			}
			return ok(map("CampFundChoiceList", list));
		});

		// VoteDetialActivity: {fund_id} -> the fund's pages: introPageNum, htmlIntroList {"1": Base64 HTML, ...}
		s.route("charity/getFundByID.do", r -> FundApi.storyPages(st, r));

		// VoteAdapter: {member_id, camp_id, fund_id, period_num, create_time} -> UpdateNoticeResponse; one vote a period
		s.route("charity/choiceVote.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			Store.Camp c = st.camps.get(r.integer("camp_id", -1));
			int fundId = r.integer("fund_id", -1);
			if (m == null || c == null || !c.funds.contains(fundId)) return ok(map("update", false));
			int period = r.integer("period_num", c.period);
			for (Store.Vote v : st.votes) {
				if (v.memberId.equals(m.id) && v.campId == c.id && v.period == period) return ok(map("update", false));
			}
			Store.Vote v = new Store.Vote();
			v.memberId = m.id;
			v.campId = c.id;
			v.period = period;
			v.fundId = fundId;
			v.time = Store.now();
			st.votes.add(v);
			return ok(map("update", true));
		});

		// CharityEventActivity: {payment_record_id} -> CharityCampPayRecordDetail
		s.route("charity/getPaymentEventByID.do", r -> {
			Store.Payment p = st.payments.get(r.str("payment_record_id"));
			if (p == null) return fail("1");
			Store.Fund f = st.funds.get(p.fundId);
			Store.Camp c = p.campId == null ? null : st.camps.get(p.campId);
			return ok(map("payRecordId", p.id, "payRecordPhotoId", p.photo, "payRecordAmount", p.amount,
					"payRecordCreateTime", p.created, "payRecordPaidTime", p.paid, "status", 2,
					"donationSourceType", c == null ? 1 : 0, "fundId", String.valueOf(f.id), "fundTitle", f.title,
					"fundPhoto", f.photo, "charityCampId", c == null ? null : c.id,
					"charityCampTitle", c == null ? null : c.title, "charityCampPhoto", c == null ? null : c.photo));
		});
	}

	private static Object campList(Store st, StubServer.Req r, boolean near) {
		// the page must be a number: "" is refused as the server can't read it
		if (r.intOrNull("start_index") == null) return fail("start_index");
		String word = r.str("word");
		List<Object> list = new ArrayList<>();
		for (Store.Camp c : st.camps.values()) {
			if (c.status != 1) continue;
			if (word != null && !word.isEmpty() && !(contains(c.title, word) || contains(c.introShort, word))) continue;
			if (near && !(place(c.province, r.str("province")) && place(c.city, r.str("city"))
					&& place(c.district, r.str("area")))) continue;
			list.add(map("CharityCampId", String.valueOf(c.id), "CharityCampTitle", c.title,
					"CharityCampPhoto", c.photo, "CharityCampAmount", String.valueOf(Store.campAmount(c))));
		}
		return ok(map("CharityCampList", Store.page(list, r.intOrNull("start_index"), r.integer("num_of_row", 9))));
	}

	private static boolean contains(String text, String word) {
		return text != null && text.toLowerCase().contains(word.toLowerCase());
	}

	/** A place given (or none) matches the campaign's: "深圳" matches "深圳市". */
	private static boolean place(String camp, String wanted) {
		if (wanted == null || wanted.isEmpty()) return true;
		return camp != null && (camp.contains(wanted) || wanted.contains(camp));
	}

	private static Map<String, Object> detail(Store st, Store.Camp c) {
		List<Object> sponsors = new ArrayList<>();
		for (int id : c.sponsors) {
			Store.Company co = st.companies.get(id);
			sponsors.add(map("id", co.id, "logo", co.horiLogo));
		}
		return map("id", c.id, "title", c.title, "introdshort", c.introShort, "introdlong", c.introLong,
				"startdate", c.start, "enddate", c.end,
				"cyclenumber", String.valueOf(c.cycles), "cyclenoofdate", String.valueOf(c.cycleDays),
				"periodNum", c.period, "status", c.status, "isPublic", c.isPublic,
				"campType", c.cycles > 1 ? 1 : 0, "advertisers", c.sponsors.size(),
				"smallHorPhoto", c.photo, "smallVertPhoto", c.photo, "eventUsagePhoto", c.photo, "introMainPhoto", c.photo,
				"actionType", c.actionType, "actionadvphoto", c.adPhoto, "actionquestion", c.question,
				"actionanswer", c.answers,
				"sponsorList", sponsors,
				"targetType", c.targetType, "numOfTarget", Store.at(c.people, c.targetType == 1 ? 2 : 0),
				"numPeopleTOne", Store.at(c.people, 0), "numPeopleTTwo", Store.at(c.people, 1),
				"numPeopleTThree", Store.at(c.people, 2),
				"donationTOne", Store.at(c.donation, 0), "donationTTwo", Store.at(c.donation, 1),
				"donationTThree", Store.at(c.donation, 2),
				"maxDonationAmount", c.maxDonation, "amountPerSupport", c.perSupport,
				"provice", c.province, "city", c.city, "district", c.district,
				"latitude", c.lat, "longitude", c.lon);
	}
}
