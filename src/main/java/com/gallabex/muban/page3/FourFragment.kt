/*
 * Shows a local web page with a gender switch and a pick button, and a paid flag read from
 * SharePayed decides whether the button opens the gallery picker or navigates to the pay screen. A
 * picked image goes to uploadImage, which shows the spinner and sends the image to a hair
 * segmentation service on an IO coroutine. It then reads the image URL and box of the first
 * returned element. On success the result callback bundles the original URI, the returned URL, the
 * box and the switch's gender, then navigates to the destination id held in the "next" argument.
 * The views these steps use are bound in onViewCreated, so the flow can only start after it.
 */
package com.gallabex.muban.page3

import android.app.Activity.RESULT_OK
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.whenStarted
import androidx.navigation.fragment.findNavController
import com.aliyun.imageseg20191230.Client
import com.aliyun.imageseg20191230.models.SegmentHairAdvanceRequest
import com.aliyun.tea.TeaModel
import com.aliyun.teaopenapi.models.Config
import com.aliyun.teautil.Common
import com.aliyun.teautil.models.RuntimeOptions
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.ybq.android.spinkit.SpinKitView
import com.gallabex.faxing.MainActivity
import com.gallabex.faxing.R
import com.gallabex.faxing.SharePayed
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class FourFragment:Fragment() {
    // 声明一个成员变量用于标记是否已支付
    var payed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // 读取支付状态
        val payedString = SharePayed.getString("payed", requireContext())
        Log.d("aaa", payedString.toString())
        if (payedString.isNullOrBlank()) {
            Log.d("aaa", "没付费")
            payed = false
        } else if(payedString =="1"){
            Log.d("aaa", "付费了")
            payed = true
        }else{
            Log.d("aaa", "没付费")
            payed = false
        }
        // 使用LayoutInflater加载Fragment布局
        return inflater.inflate(R.layout.fragment_four, container, false)
    }


    /**
     * Registered in a property initializer so registration happens before the fragment is started,
     * which the Activity Result API requires. The gender is read from the switch when the result
     * arrives, not when the picker was opened.
     */
    private val startForProfileImageResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val resultCode = result.resultCode
            val data = result.data

            val isMale = genderSwitch.isChecked
            val gender = if (isMale) "male" else "female"
            when (resultCode) {
                RESULT_OK -> {
                    val fileUri = data?.data!!
                    uploadImage(fileUri){url, x, y, w, h ->
                        // 处理网络图片返回的坐标和尺寸
                        val bundle = Bundle().apply {
                            putString("old", fileUri.toString())
                            putString("new", url)
                            putInt("x", x)
                            putInt("y", y)
                            putInt("w", w)
                            putInt("h", h)
                            putString("gender", gender)

                        }
                        // 每个底部标签的照片页打开各自的页面（导航图参数 next，默认 faxingFragment）
                        findNavController().navigate(requireArguments().getInt("next"), bundle)
                    }
                }
                // ImagePicker reports its own failures with this code; any other non-OK code, such
                // as backing out of the gallery, falls to the cancel branch.
                ImagePicker.RESULT_ERROR -> {
                    // 错误处理
                    Toast.makeText(requireContext(), ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
                }
                else -> {
                    // 任务取消
                    Toast.makeText(requireContext(), "Task Cancelled", Toast.LENGTH_SHORT).show()
                }
            }
        }
    /**
     * Limits picks to PNG and JPEG from the gallery, with ImagePicker compressing to about 2000 KB
     * and at most 2000×2000 pixels. The built intent goes through startForProfileImageResult, so
     * the result handler above receives the outcome.
     */
    private fun launchPicker() {
        ImagePicker.with(this)
            .compress(2000)
            .maxResultSize(2000, 2000)
            .galleryOnly()
            .galleryMimeTypes(arrayOf("image/png", "image/jpg", "image/jpeg"))
            .createIntent { startForProfileImageResult.launch(it) }
    }


    /**
     * Shows the spinner on the calling main thread, then does the network and parsing work on
     * Dispatchers.IO in the view's lifecycle scope. Any exception in the try block reaches the
     * catch, which hides the spinner and shows the unsuitable-image toast. That includes a missing
     * JSON key, an empty Elements array, or a failure inside callback.
     */
    private fun uploadImage(uri: Uri, callback: (String, Int, Int, Int, Int) -> Unit) {
        // 显示加载动画
        showLoading()

        // 离开页面后（视图销毁）取消上传
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 创建阿里云客户端
                val config = Config()
                    .setAccessKeyId("YOUR_ACCESS_KEY_ID")
                    .setAccessKeySecret("YOUR_ACCESS_KEY_SECRET")
                config.endpoint = "imageseg.cn-shanghai.aliyuncs.com"
                // 可选设置：协议和代理（未设置时用 HTTPS 直连）
                val settings = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
                config.protocol = settings.getString("protocol", null)
                // A new client is built for every upload, so a protocol changed in APP_PREFERENCES
                // takes effect on the next pick.
                val client = Client(config)
                // 将 URI 转换为输入流
                val inputStream: InputStream? = requireActivity().contentResolver.openInputStream(uri)

                // 准备请求
                val segmentHairRequest = SegmentHairAdvanceRequest()
                    .setImageURLObject(inputStream)

                // 发送请求，之后关闭输入流
                val response = inputStream.use { client.segmentHairAdvance(segmentHairRequest, RuntimeOptions().setHttpProxy(settings.getString("httpProxy", null))) }

                // 处理响应
                val responseMap = TeaModel.buildMap(response)

                // 解析 JSON 响应
                val jsonResponse = JSONObject(Common.toJSONString(responseMap))
                Log.d("faxing", jsonResponse.toString())
                // 提取图片URL、坐标和尺寸
                val elements = jsonResponse.getJSONObject("body").getJSONObject("Data").getJSONArray("Elements")
                // Only the first segmented element is used; any further elements in the array are
                // ignored.
                val firstElement = elements.getJSONObject(0)
                val imageUrl = firstElement.getString("ImageURL")
                val x = firstElement.getInt("X")
                val y = firstElement.getInt("Y")
                val w = firstElement.getInt("Width")
                val h = firstElement.getInt("Height")

                // 页面可见时才回调：离开页面后不再跳转
                viewLifecycleOwner.whenStarted {
                    // 在主线程中处理 UI 相关的操作
                    Log.d("faxing", "调用成功，图片URL：$imageUrl")
                    Log.d("faxing", "X坐标：$x")
                    Log.d("faxing", "Y坐标：$y")

                    // 调用回调函数
                    callback(imageUrl, x, y,w,h)

                    // 隐藏加载动画
                    hideLoading()

                }


            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("shangse", e.toString())
                // 在主线程中处理 UI 相关的操作
                withContext(Dispatchers.Main) {
                    // 隐藏加载动画
                    hideLoading()
                    Toast.makeText(requireActivity(), "图片不符合要求，请选择有人像的jpg、png图片", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Both are assigned in onViewCreated, so showLoading, hideLoading and the picker result
     * handler depend on that having run.
     */
    private lateinit var spinKitView: SpinKitView
    private lateinit var genderSwitch: Switch


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val sharedPref = requireActivity().getSharedPreferences("APP_PREFERENCES", Context.MODE_PRIVATE)
        // 根据支付状态决定默认使用次数
        val usageCount = sharedPref.getInt("usageCount", if (payed) 100 else 2)
        val webView = view.findViewById<WebView>(R.id.yourWebView4)
        // 启用JavaScript支持
        webView.settings.javaScriptEnabled = true

        // 初始化加载动画视图
        spinKitView = view.findViewById(R.id.spin_kit4)


        webView.loadUrl("file:///android_asset/json/yasuo/index4.html")


        // 初始化 Switch 和 TextView
        genderSwitch = view.findViewById(R.id.genderSwitch)
        val genderTextView = view.findViewById<TextView>(R.id.genderTextView)

        // 默认设置为男性
        genderSwitch.isChecked = true

        // 设置监听器，以便在开关状态变化时更新 TextView 的文本
        genderSwitch.setOnCheckedChangeListener { _, isMale ->
            val genderText = if (isMale) "男性" else "女性"
            genderTextView.text = "当前性别: $genderText"
        }


        val pickButton = view.findViewById<Button>(R.id.yourButton4)
        // payed holds the value read when this view was created, so the check reflects the stored
        // flag at that time rather than at the moment of the click.
        pickButton.setOnClickListener {
            // 检查用户是否已经支付
            if (payed) {
                // 支付了就直接启动picker
                launchPicker()
            } else {
                // 没支付，导航到付款界面
                findNavController().navigate(R.id.payFragment)
            }
        }
    }

    private fun showLoading() {
        spinKitView.visibility = View.VISIBLE
    }

    fun hideLoading() {
        spinKitView.visibility = View.GONE
    }

    /**
     * Runs on every start, including returns from other screens. The bottom bar is hidden first
     * and shown again only when MainActivity.isShowing() returns false.
     */
    override fun onStart() {
        super.onStart()
        // 隐藏主导航栏
        (activity as MainActivity).hideBottomNavigationView()
        if (!(activity as MainActivity).isShowing()) {
            (activity as MainActivity).showBottomNavigationView()
        }
    }
}
