package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server endpoints of funds (charityfund/*): the lists by status, a fund's detail, timeline
 * and story, its organisation, and donating from a member's balance; as CompleteFragment,
 * FundListFragment, FundDetailActivity, FundActionRecordActivity, StoryDetailActivity, OrgByIdActivity
 * and SupportActivity call them.
 */
final class FundApi {

	private FundApi() {
	}

	static void register(final StubServer s) {
		final Store st = s.store;

		// {status (1 in progress, 2 completed), start_index (an offset), num_of_row} -> CharityFundListResponse
		s.route("charityfund/getCharityFundByStatus.do", r -> {
			int status = r.integer("status", 1);
			List<Object> list = new ArrayList<>();
			for (Store.Fund f : st.funds.values()) {
				if (f.status == status) {
					list.add(map("id", String.valueOf(f.id), "title", f.title, "mainSmallPhoto", f.photo,
							"fundTotal", Store.money(st.fundTotal(f))));
				}
			}
			return ok(map("charityFundList", Store.slice(list, r.integer("start_index", 0), r.integer("num_of_row", 20))));
		});

		// FundDetailActivity: {fund_id} -> CharityOrgDetailResponse, with its latest three events
		s.route("charityfund/getFundAndHistoryByID.do", r -> {
			Store.Fund f = st.funds.get(r.integer("fund_id", -1));
			if (f == null) return fail("1");
			Store.Org o = st.orgs.get(f.orgId);
			List<Object> latest = new ArrayList<>();
			for (Map<String, Object> e : Store.slice(history(st, f), 0, 3)) {
				Object content = e.get("content");
				latest.add(map("eventId", e.get("eventId"), "paymentrecordId", e.get("paymentrecordId"),
						"type", String.valueOf(e.get("type")), "createDate", e.get("createDate"), "amount", e.get("amount"),
						"content", content instanceof Map ? ((Map<?, ?>) content).get("campTitle") : content));
			}
			return ok(map("fundId", String.valueOf(f.id), "title", f.title, "introdShort", f.introShort,
					"introMainPhoto", f.photo, "eventBackgroundPhoto", f.bg, "createDate", f.created, "endDate", f.end,
					"fundTotal", Store.money(st.fundTotal(f)), "status", f.status,
					"charityOrgId", o.id, "charityOrgName", o.name, "charityOrgLogo", o.logo, "eventList", latest));
		});

		// {fund_id, start_index (a 1-based page; 0 is the first), num_of_row} -> CampEventListResponse, newest first
		s.route("charityfund/getFundHistoryByID.do", r -> {
			Store.Fund f = st.funds.get(r.integer("fund_id", -1));
			if (f == null) return fail("1");
			return ok(map("eventList", Store.page(history(st, f), r.integer("start_index", 1), r.integer("num_of_row", 10))));
		});

		// StoryDetailActivity: {fund_id} -> the story's pages
		s.route("charityfund/getDetailByFundID.do", r -> storyPages(st, r));

		// OrgByIdActivity: {charity_org_id} -> CharityOrgResponse
		s.route("charityfund/getOrgByID.do", r -> {
			Store.Org o = st.orgs.get(r.str("charity_org_id"));
			if (o == null) return fail("1");
			return ok(map("charityOrgId", o.id, "name", o.name, "longIntro", o.longIntro, "squareLogoPhoto", o.logo,
					"website", o.website));
		});

		// SupportActivity: {fund_id, member_id, fund_title, mbr_nick_name, donation_amount} -> FundDecisionResponse;
		// reason 1: the balance is short, 2: no such member or running fund, 3: not a valid amount
		s.route("charityfund/donationChoice.do", r -> {
			Store.Member m = st.memberById(r.str("member_id"));
			Store.Fund f = st.funds.get(r.integer("fund_id", -1));
			double amount = r.number("donation_amount", 0);
			if (m == null || f == null || f.status != 1) return ok(map("resultFlag", false, "reason", "2"));
			if (!(amount > 0)) return ok(map("resultFlag", false, "reason", "3"));
			if (m.balance < amount) return ok(map("resultFlag", false, "reason", "1"));
			Store.Decision d = st.addDecision(m, f, amount);
			return ok(map("resultFlag", true, "fundDecisionId", d.id));
		});
	}

	/** A fund's pages (story): {"success", "result": {fundId, title, introPageNum, htmlIntroList {"1": Base64 HTML}}}. */
	static Object storyPages(Store st, StubServer.Req r) {
		Store.Fund f = st.funds.get(r.integer("fund_id", -1));
		if (f == null) return fail("1");
		Map<String, String> pages = new LinkedHashMap<>();
		for (int i = 0; i < f.story.size(); i++) {
			pages.put(String.valueOf(i + 1), Store.base64(f.story.get(i)));
		}
		return ok(map("fundId", String.valueOf(f.id), "title", f.title,
				"introPageNum", String.valueOf(f.story.size()), "htmlIntroList", pages));
	}

	/**
	 * A fund's events, newest first (CampEventItem): 0 created, 1 supported by a campaign (content: the
	 * campaign and its sponsor), 2 a payment out, and its seed HTML events (3 and 4).
	 */
	static List<Map<String, Object>> history(Store st, Store.Fund f) {
		List<Map<String, Object>> events = new ArrayList<>();
		events.add(map("eventId", "F" + f.id + "-created", "type", 0, "createDate", f.created, "content", f.title,
				"htmlIntroMode", false, "htmlContentMode", false));
		for (Store.CampSupport s : st.seed.campSupports) {
			if (s.fundId != f.id) continue;
			Store.Camp c = st.camps.get(s.campId);
			Store.Company co = st.companies.get(s.companyId);
			events.add(map("eventId", s.id, "type", 1, "createDate", s.date,
					"amount", Store.money(s.amount),
					"content", map("campId", String.valueOf(c.id), "campTitle", c.title, "campPhotoId", c.photo,
							"introMainPhoto", c.photo, "sponsorName", co.name, "sponsorLogoId", co.horiLogo),
					"htmlIntroMode", false, "htmlContentMode", false));
		}
		for (Store.Payment p : st.payments.values()) {
			if (p.fundId != f.id) continue;
			events.add(map("eventId", p.id, "type", 2, "createDate", p.paid, "paymentrecordId", p.id,
					"amount", Store.money(p.amount), "htmlIntroMode", false, "htmlContentMode", false));
		}
		for (Store.Event e : f.events) {
			events.add(map("eventId", e.id, "type", e.type, "createDate", e.date, "content", e.content,
					"htmlIntroMode", e.html != null, "htmlIntro", Store.base64(e.html),
					"htmlContentMode", e.html != null && !e.introOnly,
					"htmlContent", Store.base64(e.page != null ? e.page : e.html)));
		}
		events.sort(Comparator.comparing((Map<String, Object> e) -> (String) e.get("createDate")).reversed());
		return events;
	}
}
