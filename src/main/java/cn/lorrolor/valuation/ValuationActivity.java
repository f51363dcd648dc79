/*
 * Shows a post-chat evaluation form with up to three sections and sends the answers: a five-star
 * satisfaction rating, a solved, solving or unsolved choice, and a free-text request. Entries 0, 1
 * and 2 of chatdata.evaluateInfos configure those sections in that order. onCreate must fetch
 * chatdata before initView, because initView, initdata and the colour helpers all read it. The
 * current picks live in the evaluate and solvestatus fields; click handlers and the two colour
 * helpers write them, and the submit handler reads them to choose option ids for the three records
 * it sends through NSDKMsgUtils.
 */
package cn.lorrolor.valuation;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorrolor.base.NBaseActivity;
import cn.lorrolor.chatuicore.NSDKMsgUtils;
import cn.lorrolor.conversation.NConversationManager;
import cn.lorrolor.conversation.send.RemoteEvaluationConversion;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.network.imInf.utils.NLogger.NLogger;
import cn.lorrolor.settings.EvaluateInfo;
import cn.lorrolor.settings.NEvaluationConfig;
import cn.lorrolor.utils.common.XNThemeManager;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;

public class ValuationActivity extends NBaseActivity {

    /**
     * The same index picks content, optionItemid and optionarr of entry 0. Values run 0 to 4,
     * where 0 belongs to the iv_pj_five star and 4 to iv_pj_one.
     */
    int evaluate = 0;//5星评价
    /**
     * 0 solved, 1 solving, 2 unsolved, matching the item order of entry 1's lists.
     */
    int solvestatus = 0;//解答状态
    /**
     * Read from the "evatype" intent extra and forwarded on submit, where only the value 2 also
     * fires the close-chat callback.
     */
    int evatype = 0;//2 关闭
    private ImageView iv_valuation_close, iv_pj_one, iv_pj_two, iv_pj_three, iv_pj_four, iv_pj_five, iv_solved, iv_solving, iv_unsolve;
    private TextView tv_pj_content, tv_valuation_submit, tv_solution_state, tv_unsolve, tv_solving, tv_solved, tv_reguest;
    private EditText et_support;//服务提案
    private LinearLayout ll_valuation_solved, ll_valuation_solving, ll_valuation_unsolve;
    private LinearLayout rl_satisfid,rl_solution,rl_reguest;
    private RelativeLayout ed_rela3;
    private InputMethodManager manager = null;
    /**
     * Set in onCreate before initView; its evaluateInfos list drives section setup, both colour
     * helpers and the submit handler.
     */
    private NConversationManager chatdata = null;

    @Override
    protected int initLayout() {
        return R.layout.nt_activity_valuationpage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatdata = SDKCoreManager.getInstance().getConversationManager();
        initView();
    }

    private void initView() {
        TextView tv_valuation_text = (TextView) $(R.id.tv_valuation_text);
        tv_pj_content = (TextView) $(R.id.tv_pj_content);
        tv_valuation_submit = (TextView) $(R.id.tv_valuation_submit);
        tv_solution_state = (TextView) $(R.id.tv_solution_state);
        tv_unsolve = (TextView) $(R.id.tv_unsolve);
        tv_solving = (TextView) $(R.id.tv_solving);
        tv_solved = (TextView) $(R.id.tv_solved);
        tv_reguest = (TextView) $(R.id.tv_reguest);
        iv_valuation_close = (ImageView) $(R.id.iv_valuation_close);
        iv_pj_one = (ImageView) $(R.id.iv_pj_one);
        iv_pj_two = (ImageView) $(R.id.iv_pj_two);
        iv_pj_three = (ImageView) $(R.id.iv_pj_three);
        iv_pj_four = (ImageView) $(R.id.iv_pj_four);
        iv_pj_five = (ImageView) $(R.id.iv_pj_five);
        iv_solved = (ImageView) $(R.id.iv_solved);
        iv_solving = (ImageView) $(R.id.iv_solving);
        iv_unsolve = (ImageView) $(R.id.iv_unsolve);
        rl_satisfid = (LinearLayout) $(R.id.rl_satisfid);
        rl_solution = (LinearLayout) $(R.id.rl_solution);
        rl_reguest = (LinearLayout) $(R.id.rl_reguest);
        LinearLayout  rl_valu = (LinearLayout) $(R.id.rl_valu);
        ll_valuation_solved = (LinearLayout) $(R.id.ll_valuation_solved);
        ll_valuation_solving = (LinearLayout) $(R.id.ll_valuation_solving);
        ll_valuation_unsolve = (LinearLayout) $(R.id.ll_valuation_unsolve);
        et_support = (EditText) $(R.id.et_support);
        // Keeps the request text at msize characters by trimming any longer input as it is typed.
        et_support.addTextChangedListener(mTextWatcher);
        ed_rela3 = (RelativeLayout) $(R.id.ed_rela3);
        // Defaults to 0 when the extra is absent.
        evatype = getIntent().getIntExtra("evatype", 0);

        manager = (InputMethodManager) getSystemService(NBaseActivity.INPUT_METHOD_SERVICE);

        // Indices 0, 1 and 2 relabel the satisfaction, solution and request titles, and empty
        // strings keep the layout text. The submit button text is only replaced inside this block,
        // so it stays as laid out when titleContent is null or empty.
        if(NEvaluationConfig.titleContent !=null && NEvaluationConfig.titleContent.size() != 0){
            if(!TextUtils.isEmpty(NEvaluationConfig.titleContent.get(0))){
                tv_valuation_text.setText(NEvaluationConfig.titleContent.get(0));
            }
            if(!TextUtils.isEmpty(NEvaluationConfig.titleContent.get(1))){
                tv_solution_state.setText(NEvaluationConfig.titleContent.get(1));
            }
            if(!TextUtils.isEmpty(NEvaluationConfig.titleContent.get(2))){
                tv_reguest.setText(NEvaluationConfig.titleContent.get(2));
            }
            if(!TextUtils.isEmpty(NEvaluationConfig.evaluationButton)){
                tv_valuation_submit.setText(NEvaluationConfig.evaluationButton);
            }
        }

        // Touching or dragging on the page background hides the soft keyboard opened for
        // et_support. Returning false leaves the event unconsumed, so the view's normal touch
        // handling still runs.
        rl_valu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                        // getCurrentFocus can be null when no view holds focus, so both it and its
                        // window token are checked before hiding the keyboard.
                        if (v.getId() == R.id.rl_valu&&getCurrentFocus() != null &&
                                getCurrentFocus().getWindowToken() != null) {
                            manager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken()
                                    , InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        break;
                case MotionEvent.ACTION_UP:
                        if (v.getId() == R.id.rl_valu) {
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (v.getId() == R.id.rl_valu&&getCurrentFocus() != null &&
                                getCurrentFocus().getWindowToken() != null) {
                            manager.hideSoftInputFromWindow( getCurrentFocus().getWindowToken()
                                    , InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Both fields start at 0, which lights all five stars and selects solved; initdata may
        // then move either selection to a configured default.
        mScoreColorselect(evaluate);
        mSolveColorselect(solvestatus);
        initdata();
    }


   /**
    * Applies chatdata.evaluateInfos to the page and then registers every click handler. Setup sits
    * in two try blocks, so an exception only skips the rest of that block; the listeners placed
    * after each block are still registered.
    */
   private void initdata(){
       try {
           // Each section hides when usealbe is 0 and shows when it is 1. A null entry keeps its
           // section's layout visibility.
           EvaluateInfo evaluateInfo = chatdata.evaluateInfos.get(0);
           if(evaluateInfo != null && evaluateInfo.usealbe == 0){
               rl_satisfid.setVisibility(View.GONE);
           }
           else if(evaluateInfo != null && evaluateInfo.usealbe == 1){
               rl_satisfid.setVisibility(View.VISIBLE);
           }

           EvaluateInfo evaluateInfo2 = chatdata.evaluateInfos.get(1);
           if(evaluateInfo2 != null && evaluateInfo2.usealbe == 0){
               rl_solution.setVisibility(View.GONE);
           }else if(evaluateInfo2 != null && evaluateInfo2.usealbe == 1 ){
               rl_solution.setVisibility(View.VISIBLE);
           }

           EvaluateInfo evaluateInfo3 = chatdata.evaluateInfos.get(2);
           if(evaluateInfo3 != null && evaluateInfo3.usealbe == 0){
               rl_reguest.setVisibility(View.GONE);
           }else if(evaluateInfo3 != null && evaluateInfo3.usealbe == 1 ){
               rl_reguest.setVisibility(View.VISIBLE);
           }

           // When satisfaction is usable the two sections below it turn grey, while rl_satisfid
           // keeps its layout background.
           if(evaluateInfo.usealbe==1){//满意度能用
               rl_solution.setBackgroundColor(Color.parseColor("#f4f4f4"));
               rl_reguest.setBackgroundColor(Color.parseColor("#f4f4f4"));

           }

           // With the rating hidden, the solution title takes the heading role: blue, size 32 in
           // the default sp unit, centred, on a white ed_rela3, with the request section grey.
           if(evaluateInfo.usealbe ==0&&evaluateInfo2.usealbe==1){//满意度不能用 解决状态能用
               tv_solution_state.setTextColor(Color.parseColor("#0684ea"));
               tv_solution_state.setTextSize(32);
               tv_solution_state.setGravity(Gravity.CENTER);
               ed_rela3.setBackgroundColor(Color.parseColor("#ffffff"));
               rl_reguest.setBackgroundColor(Color.parseColor("#f4f4f4"));
           }
           // When only the request section is enabled, its title gets the same heading style and
           // its section turns white.
           if(evaluateInfo.usealbe ==0&&evaluateInfo2.usealbe==0&&evaluateInfo3.usealbe==1){//满意度和解决状态不能用 只有提案能用
               tv_reguest.setTextColor(Color.parseColor("#0684ea"));
               rl_reguest.setBackgroundColor(Color.parseColor("#ffffff"));
               tv_reguest.setTextSize(32);
               tv_reguest.setGravity(Gravity.CENTER);
           }


           // Three lists of entry 0 are read by the same star index: content gives captions,
           // isDefault the preselection and itemUseable each star's visibility.
           ArrayList<String> statisfid = chatdata.evaluateInfos.get(0).content;
           ArrayList<Integer> isDefault = chatdata.evaluateInfos.get(0).isDefault;
           ArrayList<Integer> itemUseable = chatdata.evaluateInfos.get(0).itemUseable;

           // The first index flagged 1 becomes the preselected rating, and without any flag the
           // default of 0 from initView stays. For example, isDefault [0,0,1,0,0] calls
           // mScoreColorselect(2).
           for(int i = 0, count = isDefault.size(); i < count; i++) {
               if (isDefault.get(i) == 1) {
                   mScoreColorselect(i);
                   break;
               }

           }

           // itemUseable runs opposite to the on-screen star order: index 0 controls iv_pj_five
           // and index 4 controls iv_pj_one, matching the values the star click handlers assign. A
           // 0 hides that star and any other value shows it.
           if (statisfid != null) {
               NLogger.t("评价设置").i(itemUseable.toString());
               int one = itemUseable.get(4);
               if (one == 0) {
                   iv_pj_one.setVisibility(View.GONE);
               } else {
                   iv_pj_one.setVisibility(View.VISIBLE);
               }
               int two = itemUseable.get(3);
               if (two == 0) {
                   iv_pj_two.setVisibility(View.GONE);
               } else {
                   iv_pj_two.setVisibility(View.VISIBLE);
               }
               int three = itemUseable.get(2);
               if (three == 0) {
                   iv_pj_three.setVisibility(View.GONE);
               } else {
                   iv_pj_three.setVisibility(View.VISIBLE);
               }
               int four = itemUseable.get(1);
               if (four == 0) {
                   iv_pj_four.setVisibility(View.GONE);
               } else {
                   iv_pj_four.setVisibility(View.VISIBLE);
               }
               int five = itemUseable.get(0);
               if (five == 0) {
                   iv_pj_five.setVisibility(View.GONE);
               } else {
                   iv_pj_five.setVisibility(View.VISIBLE);
               }
           }
       }catch (Exception e){
           e.printStackTrace();
       }


        // Each star stores its index in evaluate through mScoreColorselect. Tapping iv_pj_three,
        // for example, gives 2, so submit sends entry 2 of content, optionItemid and optionarr.
        iv_pj_five.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate = 0;
                mScoreColorselect(evaluate);
            }
        });
        iv_pj_four.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate = 1;
                mScoreColorselect(evaluate);
            }
        });
        iv_pj_three.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate = 2;
                mScoreColorselect(evaluate);
            }
        });
        iv_pj_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate = 3;
                mScoreColorselect(evaluate);
            }
        });
        iv_pj_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                evaluate = 4;
                mScoreColorselect(evaluate);
            }
        });

        //解决方法
        try{
            ArrayList<String> options = chatdata.evaluateInfos.get(1).content;
            ArrayList<Integer> isDefault = chatdata.evaluateInfos.get(1).isDefault;
            ArrayList<Integer> itemUseable = chatdata.evaluateInfos.get(1).itemUseable;
            // Same preselection rule as the rating: the first isDefault flag of 1 picks the
            // solution option, otherwise solved (0) stays.
            for(int i = 0, count = isDefault.size(); i < count; i++) {
                if (isDefault.get(i) == 1) {
                    mSolveColorselect(i);
                    break;
                }
            }

            // Here itemUseable and content follow the solvestatus order directly: 0 solved, 1
            // solving, 2 unsolved. Hidden options keep their layout text; visible ones take the
            // configured label when it is not empty.
            if (options != null) {
                if (itemUseable.get(0) == 0) {
                    ll_valuation_solved.setVisibility(View.GONE);
                } else {
                    ll_valuation_solved.setVisibility(View.VISIBLE);
                    String solved = options.get(0);
                    if (!TextUtils.isEmpty(solved)) {
                        tv_solved.setText(solved);
                    }
                }
                if (itemUseable.get(1) == 0) {
                    ll_valuation_solving.setVisibility(View.GONE);
                } else {
                    ll_valuation_solving.setVisibility(View.VISIBLE);
                    String solving = options.get(1);
                    if (!TextUtils.isEmpty(solving)) {
                        tv_solving.setText(solving);
                    }
                }
                if (itemUseable.get(2) == 0) {
                    ll_valuation_unsolve.setVisibility(View.GONE);
                } else {
                    ll_valuation_unsolve.setVisibility(View.VISIBLE);
                    String unsolved = options.get(2);
                    if (!TextUtils.isEmpty(unsolved)) {
                        tv_unsolve.setText(unsolved);
                    }
                }
            }
            }catch (Exception e){}


        // These values must match the indexes mSolveColorselect styles and that submit uses in
        // optionItemid: solved 0, solving 1, unsolved 2.
        ll_valuation_solved.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solvestatus = 0;
                mSolveColorselect(solvestatus);
            }
        });
        ll_valuation_unsolve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solvestatus = 2;
                mSolveColorselect(solvestatus);
            }
        });
        ll_valuation_solving.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                solvestatus = 1;
                mSolveColorselect(solvestatus);
            }
        });


       // Closing sends nothing and does not fire the close-chat callback that submit can trigger.
       iv_valuation_close.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               finish();
           }
       });


       tv_valuation_submit.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               // If evaluateInfos is null, the tap does nothing and the page stays open.
               if(chatdata.evaluateInfos!= null){
                   //服务满意度
                   RemoteEvaluationConversion.NtEvaluation nt = new RemoteEvaluationConversion.NtEvaluation();
                   nt.option = new ArrayList<>();
                   EvaluateInfo evaluateInfos = chatdata.evaluateInfos.get(0);
                   if(evaluateInfos!=null){
                       if(evaluateInfos.usealbe != 0){
                           nt.itemid = evaluateInfos.itemId;
                           nt.title = evaluateInfos.itemTitle;
                           // The rating record's content is the caption of the chosen star, while
                           // the other two records send their section's evaluateTitle instead.
                           nt.content = evaluateInfos.content.get(evaluate);
                           nt.optiontype = evaluateInfos.optionType;
                           nt.rank = evaluateInfos.rank;
                           // result and option use the same evaluate index as content, so these
                           // lists of entry 0 must all be ordered by star index 0 to 4.
                           nt.result = evaluateInfos.optionItemid.get(evaluate);
                           nt.option.add(evaluateInfos.optionarr.get(evaluate));
                       }
                   }

                   //解决方法
                   RemoteEvaluationConversion.NtEvaluation nt2 = new RemoteEvaluationConversion.NtEvaluation();
                   nt2.option = new ArrayList<>();
                   EvaluateInfo evaluateInfos2 = chatdata.evaluateInfos.get(1);
                   if(evaluateInfos2!=null){
                       if(evaluateInfos2.usealbe != 0){
                           nt2.itemid = evaluateInfos2.itemId;
                           nt2.title = evaluateInfos2.itemTitle;
                           nt2.content =  evaluateInfos2.evaluateTitle;
                           nt2.optiontype = evaluateInfos2.optionType;
                           nt2.rank = evaluateInfos2.rank;
                           // solvestatus indexes optionItemid and optionarr of entry 1, so those
                           // lists must follow the solved, solving, unsolved order.
                           nt2.result = evaluateInfos2.optionItemid.get(solvestatus);
                           nt2.option.add(evaluateInfos2.optionarr.get(solvestatus));
                       }
                   }

                   //提案
                   RemoteEvaluationConversion.NtEvaluation nt3 = new RemoteEvaluationConversion.NtEvaluation();
                   nt3.option = new ArrayList<>();
                   EvaluateInfo evaluateInfos3 = chatdata.evaluateInfos.get(2);
                   if(evaluateInfos3!=null){
                       if(evaluateInfos3.usealbe != 0){
                           nt3.itemid = evaluateInfos3.itemId;
                           nt3.title = evaluateInfos3.itemTitle;
                           nt3.content =  evaluateInfos3.evaluateTitle;
                           nt3.optiontype = evaluateInfos3.optionType;
                           nt3.rank = evaluateInfos3.rank;
                           // The request record sends the typed text, trimmed, as its result;
                           // mTextWatcher keeps that text to at most msize characters. Its option
                           // is always the first optionarr item of entry 2.
                           nt3.result = et_support.getText().toString().trim();
                           nt3.option.add(evaluateInfos3.optionarr.get(0));
                       }
                   }

                   // evatype and an empty string go out together with the three records in section
                   // order.
                   NSDKMsgUtils.getInstance().sendValuationMsg(evatype,"",nt,nt2,nt3);

                   // An evatype of 2 also asks the chat screen to close, through the callback only
                   // when one is registered, before this page finishes.
                   if(evatype==2){
                       if(NSDKMsgUtils.getInstance()._notifyCloseChatActivity!=null){
                           NSDKMsgUtils.getInstance()._notifyCloseChatActivity.onNotifyCloseChatActivity();
                       }
                   }
                   finish();
               }
           }
       });
    }

    /** 处理解决方法色值*/
    private void mSolveColorselect(int type) {
        //已解决
        if (type == 0) {
            // Each option is styled on its own: the one equal to type gets the theme text colour
            // and its light icon, the others the unselected colour and black icon, so a type
            // outside 0 to 2 leaves all three unselected.
            tv_solved.setTextColor(XNThemeManager.getColor(R.color.theme_text_color));
            iv_solved.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_valuation_solved_light));
        } else {
            tv_solved.setTextColor(XNThemeManager.getColor(R.color.xn_valuation_unselect));
            iv_solved.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_valuation_solved_black));
        }
        //未解决
        if (type == 2) {
            tv_unsolve.setTextColor(XNThemeManager.getColor(R.color.theme_text_color));
            iv_unsolve.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_valuation_unsolve_light));
        } else {
            tv_unsolve.setTextColor(XNThemeManager.getColor(R.color.xn_valuation_unselect));
            iv_unsolve.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_valuation_unsolve_black));
        }
        //解决中
        if (type == 1) {
            tv_solving.setTextColor(XNThemeManager.getColor(R.color.theme_text_color));
            iv_solving.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_valuation_solving_light));
        } else {
            tv_solving.setTextColor(XNThemeManager.getColor(R.color.xn_valuation_unselect));
            iv_solving.setImageDrawable(XNThemeManager.getDrawable(R.drawable.nt_valuation_solving_black));
        }
        // Storing type here keeps solvestatus in step when the call comes from a configured
        // default in initdata, not only from a click.
        solvestatus = type;
    }

    /** 处理五星的颜色变化*/
    private void mScoreColorselect(int type) {
        // Does nothing, not even updating evaluate, unless evaluateInfos has a non-null first
        // entry.
        if(chatdata.evaluateInfos!= null && !chatdata.evaluateInfos.isEmpty()
                && chatdata.evaluateInfos.get(0) != null){
            ArrayList<String> statisfid = chatdata.evaluateInfos.get(0).content;
            // type counts how many stars, from iv_pj_five downward, get the black drawable, and
            // the rest get the light one. Example: type 3 sets five, four and three black, and two
            // and one light.
            if (type == 0) {
                iv_pj_five.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_four.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_three.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_two.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_one.setImageResource(R.drawable.nt_valuation_star_light);
            } else if (type == 1) {
                iv_pj_five.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_four.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_three.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_two.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_one.setImageResource(R.drawable.nt_valuation_star_light);
            } else if (type == 2) {
                iv_pj_five.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_four.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_three.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_two.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_one.setImageResource(R.drawable.nt_valuation_star_light);
            } else if (type == 3) {
                iv_pj_five.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_four.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_three.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_two.setImageResource(R.drawable.nt_valuation_star_light);
                iv_pj_one.setImageResource(R.drawable.nt_valuation_star_light);
            } else if (type == 4) {
                iv_pj_five.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_four.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_three.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_two.setImageResource(R.drawable.nt_valuation_star_black);
                iv_pj_one.setImageResource(R.drawable.nt_valuation_star_light);
            }
            // The caption comes from content at the same index; an empty label leaves the previous
            // caption shown.
            String good = statisfid.get(type);
            evaluate = type;
            if (!TextUtils.isEmpty(good)) {
                tv_pj_content.setText(good);
            }
        }

    }

    /**
     * Maximum length, in characters, that mTextWatcher allows in the request text.
     */
    private int msize = 200;
    TextWatcher mTextWatcher = new TextWatcher() {
        // Holds the latest text from onTextChanged so afterTextChanged can check its length.
        private CharSequence temp;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                // Over msize characters, the text is cut to its first msize characters and the
                // cursor restored, clamped to the new end. Example: pasting up to 250 characters
                // with the cursor at 250 leaves 200 characters and the cursor at 200.
                if(temp.length() > msize) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.xn_inputvaluatuion_maxsize), Toast.LENGTH_SHORT).show();
                    int selEndIndex = Selection.getSelectionEnd(s);
                    String str = s.toString();
                    String newStr = str.substring(0,msize);
                    // setText calls this watcher again, but the new length equals msize, so the
                    // length check fails and the calls stop.
                    et_support.setText(newStr);
                    Editable newable = et_support.getText();
                    int newLen = newable.length();
                    if(selEndIndex > newLen){
                        selEndIndex = newable.length();
                    }
                    Selection.setSelection(newable, selEndIndex);
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

}
