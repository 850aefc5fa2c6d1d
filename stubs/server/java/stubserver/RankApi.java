package stubserver;

import static stubserver.StubServer.fail;
import static stubserver.StubServer.map;
import static stubserver.StubServer.ok;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server endpoints of the rankings and company profiles (toplist/*), as RankFragment and
 * CompanyInfoActivity call them. "type" as RankFragment sends it from its date toggle: 1 (checked)
 * this month, 0 all time.
 */
final class RankApi {

	private RankApi() {
	}

	static void register(final StubServer s) {
		final Store st = s.store;

		// {type} -> MemberRankingResponse: members ranked by what they donated, with the donors of the seed's
		// payments (nickname, photo) as earlier givers
		s.route("toplist/getByPerson.do", r -> {
			boolean month = r.integer("type", 0) == 1;
			Map<String, Double> given = new LinkedHashMap<>();
			Map<String, Store.Donor> donors = new LinkedHashMap<>();
			for (Store.Payment p : st.seed.payments) {
				for (Store.Donor dn : p.donors) {
					if (month && !Store.thisMonth(p.paid)) continue;
					given.merge("donor:" + dn.nickname, dn.amount, Double::sum);
					donors.put("donor:" + dn.nickname, dn);
				}
			}
			for (Store.Decision d : st.decisions) {
				if (!month || Store.thisMonth(d.time)) given.merge(d.memberId, d.amount, Double::sum);
			}
			List<Map.Entry<String, Double>> ranked = new ArrayList<>(given.entrySet());
			ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
			List<Object> list = new ArrayList<>();
			for (Map.Entry<String, Double> e : ranked) {
				Store.Member m = st.memberById(e.getKey());
				Store.Donor dn = donors.get(e.getKey());
				list.add(map("ranking", list.size() + 1, "mbrType", 0, "nickName", m != null ? m.nickname : dn.nickname,
						"photoId", m != null ? m.photoId : dn.photo, "effort", (int) Math.round(e.getValue())));
			}
			return ok(map("memberList", list));
		});

		// {type} -> CompanyRankingResponse: companies ranked by what they paid as sponsors (to funds through
		// campaigns, and into members' balances at their places)
		s.route("toplist/getByCompany.do", r -> {
			boolean month = r.integer("type", 0) == 1;
			Map<Integer, Double> paid = new LinkedHashMap<>();
			for (Store.CampSupport cs : st.seed.campSupports) {
				if (!month || Store.thisMonth(cs.date)) paid.merge(cs.companyId, cs.amount, Double::sum);
			}
			for (Store.SponsorPay p : st.sponsorPays) {
				if (!month || Store.thisMonth(p.time)) paid.merge(p.companyId, p.amount, Double::sum);
			}
			List<Map.Entry<Integer, Double>> ranked = new ArrayList<>(paid.entrySet());
			ranked.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
			List<Object> list = new ArrayList<>();
			for (Map.Entry<Integer, Double> e : ranked) {
				Store.Company co = st.companies.get(e.getKey());
				list.add(map("ranking", list.size() + 1, "companyId", co.id, "companyName", co.name,
						"sequareLogoPhoto", co.logo, "effort", Math.round(e.getValue())));
			}
			return ok(map("memberList", list));
		});

		// CompanyInfoActivity: {company_id} -> CompanyInfoResponse, its pages as Base64 HTML keyed 1 to n
		s.route("toplist/getCompanyByID.do", r -> {
			Store.Company co = st.companies.get(r.integer("company_id", -1));
			if (co == null) return fail("1");
			Map<String, String> pages = new LinkedHashMap<>();
			for (int i = 0; i < co.pages.size(); i++) pages.put(String.valueOf(i + 1), Store.base64(co.pages.get(i)));
			return ok(map("companyId", co.id, "name", co.name, "squareLogo", co.logo, "websiteUrl", co.website,
					"introdPageNum", co.pages.size(), "htmlIntrod", pages));
		});
	}
}
